package com.milefen.model;

import io.jsonwebtoken.Claims;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.stereotype.Component;
import org.springframework.web.context.annotation.RequestScope;

/**
 * One per HTTP request. The target-class proxy lets the singleton filter and JwtService reach the
 * current request's session.
 */
@Component
@RequestScope
public class UserSession {
    private String userId;
    private String email;
    private List<GrantedAuthority> roles;
    private Map<String, String> claimsValue;

    /**
     * Each claim under its own name, with its value as a string.
     */
    public Map<String, String> claimToMap(Claims claims) {
        return claims.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> String.valueOf(e.getValue())));
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public List<GrantedAuthority> getRoles() {
        return roles;
    }

    public void setRoles(List<GrantedAuthority> roles) {
        this.roles = roles;
    }

    public Map<String, String> getClaimsValue() {
        return claimsValue;
    }

    public void setClaimsValue(Map<String, String> claimsValue) {
        this.claimsValue = claimsValue;
    }
}
