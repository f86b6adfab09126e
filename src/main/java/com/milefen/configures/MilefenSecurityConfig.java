/*
 * Builds the security filter chain from the MilefenConfig singleton: CSRF off, CORS with defaults,
 * configured routes open, and every other request authenticated under stateless sessions. The
 * library's request filter is placed ahead of the username/password filter. The singleton is read
 * inside the bean method, which runs after the condition has already triggered loading.
 */
package com.milefen.configures;

import com.milefen.conditions.ConfigurationCheckCondition;
import com.milefen.model.MilefenConfig;
import com.milefen.service.RequestFilterService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;

/**
 * Active only when the milefen useFilter setting is true, as decided by
 * ConfigurationCheckCondition.
 */
@Configuration
@EnableWebSecurity
@EnableMethodSecurity
@Conditional(ConfigurationCheckCondition.class)
public class MilefenSecurityConfig {

    /**
     * Set from the singleton each time the chain method runs and then read by the authorization
     * lambda.
     */
    private MilefenConfig milefenConfig;

    @Bean("milefenSecurityFilterChain")
    public SecurityFilterChain milefenSecurityFilterChain(HttpSecurity http) throws Exception {
        // Enable CORS and disable CSRF for stateless APIs
        milefenConfig = MilefenConfig.getInstance();
        http.csrf(AbstractHttpConfigurer::disable)
                .cors(Customizer.withDefaults());

        // When authorize or its route list is missing, no authorization rules and no session
        // policy are configured here, so neither permitAll nor authenticated applies.
        if (milefenConfig.getAuthorize() != null && milefenConfig.getAuthorize().getRoutes() != null) {
            http.authorizeHttpRequests(authorize -> {
                        // Each listed path becomes a permitAll matcher registered before
                        // anyRequest, which Spring Security requires to come last. For example,
                        // routes [/login, /health] leave those two open while /orders needs
                        // authentication.
                        milefenConfig.getAuthorize().getRoutes().forEach(path -> authorize
                                .requestMatchers(path).permitAll());
                        authorize.anyRequest().authenticated();
                    })
                    .sessionManagement(sessions -> sessions
                            .sessionCreationPolicy(SessionCreationPolicy.STATELESS)); // Stateless session for API
        }

        // Add request filter before UsernamePasswordAuthenticationFilter
        http.addFilterBefore(requestFilterService(), UsernamePasswordAuthenticationFilter.class);

        return http.build();
    }

    @Bean
    public RequestFilterService requestFilterService() {
        return new RequestFilterService();
    }

}
