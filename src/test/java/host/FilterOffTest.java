/*
 * Starts the host application on a random port with the service section's use-filter turned off,
 * and adds a security chain that permits every request. A plain GET to /api/me without a token
 * then reaches the host controller, whose reply joins the user id and roles of a session nobody
 * filled.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.annotation.Bean;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.web.SecurityFilterChain;

/**
 * Job 7: with use-filter false the request filter hands every request on to the application's own
 * security, here one that permits all.
 */
@SpringBootTest(classes = {HostApplication.class, FilterOffTest.PermitAll.class},
        webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "milefen.configuration-service.use-filter=false")
class FilterOffTest {

    @TestConfiguration
    static class PermitAll {
        @Bean
        SecurityFilterChain permitAll(HttpSecurity http) throws Exception {
            return http.authorizeHttpRequests(authorize -> authorize.anyRequest().permitAll()).build();
        }
    }

    @Autowired
    TestRestTemplate rest;

    @Test
    void requestPassesThroughToTheController() {
        // Neither field of the request's UserSession was set, so the string concatenation in the
        // controller prints null twice.
        assertEquals("null null", rest.getForObject("/api/me", String.class));
    }
}
