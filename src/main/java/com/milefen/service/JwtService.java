/*
 * Parses and signs HS256 JWTs with the default secret from the injected configuration and copies
 * claim values into the injected UserSession. Each read path goes through extractAllClaims, which
 * checks the signature before any claim is returned. Role claims are comma-separated strings that
 * become Spring Security authorities.
 */
package com.milefen.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.milefen.model.MilefenConfig;
import com.milefen.model.MilefenConstant;
import com.milefen.model.UserSession;

import in.bottomhalf.common.models.JwtSecret;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.security.Keys;

import java.security.Key;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

public class JwtService {
    @Autowired
    MilefenConfig milefenConfig;

    @Autowired
    UserSession userSession;

    @Autowired
    ObjectMapper mapper;

    /**
     * Keys.hmacShaKeyFor rejects keys shorter than 256 bits for HS256, so the secret string must
     * encode to at least 32 bytes in the platform's default charset.
     */
    public Key getSignInKey(String key) {
        return Keys.hmacShaKeyFor(key.getBytes());
    }

    public String extractUsername(String token) throws Exception {
        return extractClaim(token, Claims::getSubject);
    }

    public Date extractExpiration(String token) throws Exception {
        return extractClaim(token, Claims::getExpiration);
    }

    public <T> T extractClaim(String token, Function<Claims, T> claimsResolver) throws Exception {
        Claims claims = extractAllClaims(token);
        return claimsResolver.apply(claims);
    }

    /**
     * Reads the "roles" claim as one string; for example, "Admin,User" gives two authorities.
     */
    public List<GrantedAuthority> extractAuthorities(String token) throws Exception {
        String result = extractClaim(token, x -> x.get("roles", String.class));
        return convertToAuthorities(result);
    }

    /**
     * Splits on commas without trimming, so "Admin, User" yields "Admin" and " User" as distinct
     * authorities.
     */
    public List<GrantedAuthority> convertToAuthorities(String result) {
        List<String> roles = mapper.convertValue(List.of(result.split(",")), new TypeReference<>() {
        });
        return roles.stream()
                .map(SimpleGrantedAuthority::new)
                .collect(Collectors.toList());
    }

    /**
     * Writes onto the injected userSession and returns that same object, not a new one.
     */
    public UserSession getCurrentSession(String token) throws Exception {
        Claims claims = extractAllClaims(token);
        userSession.setEmail(claims.get("email", String.class));
        userSession.setUserId(claims.get("userId", String.class));
        String authorities = claims.get("roles", String.class);
        userSession.setRoles(convertToAuthorities(authorities));
        String expiration = claims.get("expiration", String.class);
        return userSession;
    }

    public void buildSessionInstance(Claims claims) {
        Map<String, String> mappedClaim = this.userSession.claimToMap(claims);
        bindSession(mappedClaim);
    }

    /**
     * Keys missing from the map leave the session's earlier user id and roles untouched.
     */
    public void bindSession(Map<String, String> claims) {
        userSession.setClaimsValue(claims);

        String id = claims.get(MilefenConstant.UserId);
        if (id != null) {
            userSession.setUserId(id);
        }

        String authorities = claims.get(MilefenConstant.Roles);
        if (authorities != null) {
            userSession.setRoles(convertToAuthorities(authorities));
        }
    }

    /**
     * Only the current default secret is tried, so a token signed with any other secret fails.
     * Parsing throws on a bad signature, a malformed token, or one more than 5 seconds past
     * expiry.
     */
    public Claims extractAllClaims(String token) throws Exception {
        JwtSecret jwtSecret = milefenConfig.getDefaultSecret();
        return Jwts
                .parserBuilder()
                .setSigningKey(Keys.hmacShaKeyFor(jwtSecret.getKey().getBytes()))
                .setAllowedClockSkewSeconds(5)
                .build()
                .parseClaimsJws(token)
                .getBody();
    }

    /**
     * Because parsing throws for tokens more than 5 seconds past expiry, this comparison only runs
     * for tokens inside that window or not yet expired.
     */
    public boolean isTokenExpired(String token) throws Exception {
        return extractExpiration(token).before(new Date());
    }

    /**
     * The set calls after setClaims overwrite any sub, iat or exp keys in extraClaims. Expiry is
     * now plus expiryTimeInSeconds times 1000L; for example, 3600 gives one hour.
     */
    public String generateToken(
            String username,
            Map<String, Object> extraClaims
    ) throws Exception {
        JwtSecret jwtSecret = milefenConfig.getDefaultSecret();
        return Jwts
                .builder()
                .setClaims(extraClaims)
                .setSubject(username)
                .setIssuedAt(new Date())
                .setExpiration(new Date(System.currentTimeMillis() + jwtSecret.getExpiryTimeInSeconds() * 1000L))
                .signWith(getSignInKey(jwtSecret.getKey()), SignatureAlgorithm.HS256)
                .compact();
    }
}
