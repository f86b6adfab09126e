/*
 * Starts the host application on a random port with the gateway section switched on and marked as
 * a gateway service, then makes a token round trip. A token issued by /api/token is sent as a
 * bearer header to the Admin-only route, and the reply body and Claims response header show that
 * its roles and claims were accepted. A request to /api/me without a token is refused with 403.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.milefen.model.MilefenConstant;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

/**
 * Job 6: the gateway configuration wins over the service one of application.yml.
 */
@SpringBootTest(classes = HostApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"milefen.configuration-gateway.use-filter=true", "milefen.configuration-gateway.gateway-service=true"})
class GatewayModeTest {

    @Autowired
    TestRestTemplate rest;

    @Test
    void validTokenReachesTheProtectedRouteAndPassesItsClaimsOn() {
        // The roles parameter Admin becomes the authority that the route's hasAuthority check
        // needs.
        String token = rest.postForObject("/api/token?userId=42&roles=Admin", null, String.class);
        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(token);
        ResponseEntity<String> reply = rest.exchange("/api/admin", HttpMethod.GET, new HttpEntity<>(headers), String.class);
        assertEquals("Admin", reply.getBody());
        // The Claims header carries the claims as JSON text, so a substring check finds userId as
        // the string 42.
        assertTrue(reply.getHeaders().getFirst(MilefenConstant.Claims).contains("\"" + MilefenConstant.UserId + "\":\"42\""));

        assertEquals(403, rest.getForEntity("/api/me", String.class).getStatusCode().value());
    }
}
