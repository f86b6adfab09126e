/*
 * Decides whether a request's URI equals one of the configured authorize routes; it is false when
 * no routes are configured.
 */
package com.milefen.configures;

import com.milefen.model.MilefenConfig;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.function.Predicate;

import org.springframework.beans.factory.annotation.Autowired;

public class RouteValidator {

    @Autowired
    MilefenConfig milefenConfig;

    public List<String> openApiEndpoints;

    public Predicate<HttpServletRequest> isSecured = request -> {
        if (milefenConfig.getAuthorize() == null || milefenConfig.getAuthorize().getRoutes() == null) {
            return false;
        }

        // Whole-path, case-insensitive comparison: /API/login matches route /api/login, but
        // /api/login/ does not.
        return milefenConfig.getAuthorize().getRoutes().stream().anyMatch(uri -> request.getRequestURI().equalsIgnoreCase(uri));

    };

}
