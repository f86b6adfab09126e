/*
 * Checks RouteValidator.isSecured against the authorize routes of its MilefenConfig: with no
 * routes set nothing matches, and a configured route matches the whole path regardless of letter
 * case, but not a longer path under it.
 */
package com.milefen.configures;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.milefen.model.MilefenConfig;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

class RouteValidatorTest {

    @Test
    void configuredRouteMatchesIgnoringCase() {
        RouteValidator validator = new RouteValidator();
        // Assigned directly rather than injected, so no Spring context is needed.
        validator.milefenConfig = new MilefenConfig();
        assertFalse(validator.isSecured.test(new MockHttpServletRequest("GET", "/api/token")));

        MilefenConfig.AuthorizeModel authorize = new MilefenConfig.AuthorizeModel();
        authorize.setRoutes(List.of("/api/token"));
        validator.milefenConfig.setAuthorize(authorize);
        assertTrue(validator.isSecured.test(new MockHttpServletRequest("GET", "/API/Token")));
        assertFalse(validator.isSecured.test(new MockHttpServletRequest("GET", "/api/token/more")));
    }
}
