/*
 * Exposes two REST routes over the library's JwtService and request-scoped UserSession: one issues
 * a signed token from a user id and roles, and the other reads back the user id and roles held in
 * the current request's session.
 */
package com.example.milefen;

import com.milefen.model.MilefenConstant;
import com.milefen.model.UserSession;
import com.milefen.service.JwtService;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ExampleController {

    @Autowired
    JwtService jwtService;

    @Autowired
    UserSession userSession;

    /**
     * Open route: a token whose claims carry the given user id and comma-separated roles.
     */
    @PostMapping("/api/token")
    public String token(@RequestParam String userId, @RequestParam String roles) throws Exception {
        // userId is passed both as the token's first argument and as a claim, while roles is
        // stored as the raw comma-separated string.
        return jwtService.generateToken(userId, Map.of(MilefenConstant.UserId, userId, MilefenConstant.Roles, roles));
    }

    /**
     * Protected route: the current request's session.
     */
    @GetMapping("/api/me")
    public Map<String, Object> me() {
        // A LinkedHashMap, unlike Map.of, accepts the null values of a session that was never
        // filled and keeps userId ahead of roles in the JSON reply.
        Map<String, Object> session = new LinkedHashMap<>();
        session.put("userId", userSession.getUserId());
        session.put("roles", userSession.getRoles());
        return session;
    }
}
