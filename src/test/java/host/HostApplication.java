/*
 * Serves as both the Spring Boot entry point and the controller for the tests, with three routes:
 * one issues a token, one shows the current UserSession, and one is guarded by method security for
 * Admin only.
 */
package host;

import com.milefen.model.MilefenConstant;
import com.milefen.model.RoleName;
import com.milefen.model.UserSession;
import com.milefen.service.JwtService;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The host application of the tests: outside com.milefen, so the library joins it only through
 * its auto-configuration.
 */
@SpringBootApplication
@RestController
public class HostApplication {

    @Autowired
    JwtService jwtService;

    @Autowired
    UserSession userSession;

    @PostMapping("/api/token")
    public String token(@RequestParam String userId, @RequestParam String roles) throws Exception {
        // userId goes in both as the token's first argument and as a claim; roles stays one
        // comma-separated string.
        return jwtService.generateToken(userId, Map.of(MilefenConstant.UserId, userId, MilefenConstant.Roles, roles));
    }

    @GetMapping("/api/me")
    public String me() {
        // String concatenation turns an unset user id or role list into the text null rather than
        // failing.
        return userSession.getUserId() + " " + userSession.getRoles();
    }

    @GetMapping("/api/admin")
    @PreAuthorize("hasAuthority(T(com.milefen.model.RoleName).Admin)")
    public String admin() {
        return RoleName.Admin;
    }
}
