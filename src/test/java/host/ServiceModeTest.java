/*
 * Starts the host application on a random port and checks, through real HTTP calls, that the
 * library's auto-configuration registers its beans and that its security chain guards the API.
 * Tokens come from the open /api/token route, and /api/me and /api/admin are then called with no
 * credentials, a claims header, or a bearer token. Each test builds its own requests, so none
 * depends on another's order.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.milefen.configures.AutoConfigureServices;
import com.milefen.model.MilefenConstant;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

/**
 * Jobs 2, 4 and 5: the library joins the host through its auto-configuration, and its security
 * chain runs the request filter in service mode.
 */
@SpringBootTest(classes = HostApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ServiceModeTest {

    @Autowired
    TestRestTemplate rest;

    @Autowired
    ApplicationContext context;

    /**
     * A null header sends the request with no headers; the value is then ignored.
     */
    private ResponseEntity<String> get(String path, String header, String value) {
        HttpHeaders headers = new HttpHeaders();
        if (header != null) {
            headers.set(header, value);
        }
        return rest.exchange(path, HttpMethod.GET, new HttpEntity<>(headers), String.class);
    }

    @Test
    void autoConfigurationRegistersTheLibrary() {
        assertNotNull(context.getBean(AutoConfigureServices.class));
        // Looked up by name, so renaming the library's chain bean breaks this test; getBean throws
        // rather than returning null when it is missing.
        assertNotNull(context.getBean("milefenSecurityFilterChain"));
    }

    @Test
    void openRouteNeedsNoTokenNorCsrfAndCreatesNoSession() {
        // A POST with no body and no CSRF token still gets 200, and the missing Set-Cookie header
        // shows no session cookie was made.
        ResponseEntity<String> reply = rest.postForEntity("/api/token?userId=42&roles=Admin", null, String.class);
        assertEquals(200, reply.getStatusCode().value());
        assertNull(reply.getHeaders().getFirst(HttpHeaders.SET_COOKIE));
    }

    @Test
    void protectedRouteIsRefusedWithoutOrWithBadToken() {
        // Both a missing token and an unparsable one end in 403, not 401.
        assertEquals(403, get("/api/me", null, null).getStatusCode().value());
        assertEquals(403, get("/api/me", HttpHeaders.AUTHORIZATION, "Bearer not.a.token").getStatusCode().value());
    }

    @Test
    void claimsHeaderBindsTheSessionAndRoles() {
        String claims = "{\"" + MilefenConstant.UserId + "\":\"7\",\"" + MilefenConstant.Roles + "\":\"User\"}";
        // The reply is the user id, a space, then the role list, as in "7 [User]".
        assertEquals("7 [User]", get("/api/me", MilefenConstant.Claims, claims).getBody());
        // The User role alone does not open the admin route.
        assertEquals(403, get("/api/admin", MilefenConstant.Claims, claims).getStatusCode().value());
    }

    @Test
    void bearerTokenBindsTheSessionAndRoles() {
        // The comma-separated roles come back on /api/me as the list "[Admin, User]".
        String token = rest.postForObject("/api/token?userId=42&roles=Admin,User", null, String.class);
        assertEquals("42 [Admin, User]", get("/api/me", HttpHeaders.AUTHORIZATION, "Bearer " + token).getBody());
        assertEquals("Admin", get("/api/admin", HttpHeaders.AUTHORIZATION, "Bearer " + token).getBody());
    }
}
