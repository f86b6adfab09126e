/*
 * Checks JwtService in the host application context. A generated token reads back its subject,
 * claims, expiry, authorities and a filled UserSession. Tokens signed with another key, or already
 * expired, are refused with the parser's own exceptions.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.milefen.model.UserSession;
import com.milefen.service.JwtService;

import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.SignatureException;

import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * Job 8, with the secret of application.yml.
 */
@SpringBootTest(classes = HostApplication.class)
class JwtServiceTest {

    @Autowired
    JwtService jwtService;

    @Test
    void generatedTokenReadsBack() throws Exception {
        long before = System.currentTimeMillis();
        // The first argument comes back from extractUsername, and the comma-separated roles claim
        // is what extractAuthorities splits.
        String token = jwtService.generateToken("ana", Map.of("roles", "Admin,User", "userId", "9", "email", "ana@example.com"));

        assertEquals("9", jwtService.extractAllClaims(token).get("userId"));
        assertEquals("ana", jwtService.extractUsername(token));
        long expiry = jwtService.extractExpiration(token).getTime();
        // JWT expiry holds whole seconds, so the lower bound rounds the start time down to a
        // second before adding the expected hour; a start of 1234567 ms gives a floor of 1234000 +
        // 3600000.
        assertTrue(expiry >= before / 1000 * 1000 + 3_600_000L && expiry <= System.currentTimeMillis() + 3_600_000L);
        assertFalse(jwtService.isTokenExpired(token));
        // The authorities keep the claim's order and print as a list.
        assertEquals("[Admin, User]", jwtService.extractAuthorities(token).toString());

        // The session takes userId and email from the like-named claims and its roles from the
        // roles claim.
        UserSession session = jwtService.getCurrentSession(token);
        assertEquals("9", session.getUserId());
        assertEquals("ana@example.com", session.getEmail());
        assertEquals("[Admin, User]", session.getRoles().toString());
    }

    @Test
    void tokenOfAnotherSecretOrExpiredIsRefused() {
        // Signed with a different key, the token fails verification before any claim is read.
        String foreign = Jwts.builder().setSubject("ana")
                .signWith(jwtService.getSignInKey("another-signing-key-of-at-least-32-bytes"))
                .compact();
        assertThrows(SignatureException.class, () -> jwtService.extractAllClaims(foreign));

        String expired = Jwts.builder().setSubject("ana")
                .setExpiration(new Date(System.currentTimeMillis() - 60_000))
                .signWith(jwtService.getSignInKey("test-signing-key-for-milefen-of-at-least-32-bytes"))
                .compact();
        // Expired a minute ago, the token is refused with ExpiredJwtException when extractUsername
        // parses it.
        assertThrows(ExpiredJwtException.class, () -> jwtService.extractUsername(expired));
    }
}
