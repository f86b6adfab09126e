/*
 * Servlet filter that, when enabled by configuration, authenticates non-OPTIONS requests from a
 * bearer JWT or a forwarded claims header and places the result in the Spring Security context.
 * doFilterInternal picks the path: gateway mode reads the Authorization token, writes its claims
 * into a response header and builds the session, while other services take claims from the request
 * header, or fall back to the token, and pass them to jwtService.bindSession. Both paths end in
 * addAuthorizationSecurity, which reads the injected session, so it runs only after those
 * jwtService calls.
 */
package com.milefen.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.milefen.configures.RouteValidator;
import com.milefen.model.MilefenConfig;
import com.milefen.model.MilefenConstant;
import com.milefen.model.UserSession;

import io.jsonwebtoken.Claims;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpMethod;
import org.springframework.lang.NonNull;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.WebAuthenticationDetailsSource;
import org.springframework.web.filter.OncePerRequestFilter;

public class RequestFilterService extends OncePerRequestFilter {
    @Autowired JwtService jwtService;
    @Autowired @Qualifier("filterRouteValidator")
    RouteValidator routeValidator;
    @Autowired MilefenConfig milefenConfig;
    /**
     * Injected session that addAuthorizationSecurity reads the user id and roles from.
     */
    @Autowired UserSession session;
    @Autowired ObjectMapper mapper;

    private static final Logger logger = LoggerFactory.getLogger(RequestFilterService.class);

    @Override
    protected void doFilterInternal(
            @NonNull HttpServletRequest request,
            @NonNull HttpServletResponse response,
            @NonNull FilterChain filterChain
            ) throws ServletException, IOException {

        // A disabled useFilter flag or an OPTIONS request skips every check and goes straight down
        // the chain.
        if(milefenConfig.getConfiguration().isUseFilter() && !HttpMethod.OPTIONS.matches(String.valueOf(request.getMethod()))) {
            try {
                // A false isSecured result sends the request through token handling; a true result
                // passes it on unchanged.
                if (!routeValidator.isSecured.test(request)) {
                    if (milefenConfig.getConfiguration().isGatewayService()) {
                        //is gateway validate access and tokens
                        readAccessToken(request, response, true);
                        this.addAuthorizationSecurity(request);
                    } else {
                        //is other service
                        this.handleService(request, response);
                        // sendError in handleService commits the response, so the chain must not
                        // run after a 401 has been written.
                        if (response.isCommitted()) {
                            return;
                        }
                    }

                    filterChain.doFilter(request, response);
                    return;
                } else {
                    //means this is anonymous route
                    filterChain.doFilter(request, response);
                    return;
                }
            }catch(Exception e){
                // Any failure, including a missing or malformed token, leaves the filter as a
                // RuntimeException rather than a written error status.
                throw new RuntimeException(e);
            }
        }else{

            //filter is no need.
            filterChain.doFilter(request, response);
        }


    }

    public void handleService(
            @NonNull HttpServletRequest request,
            @NonNull HttpServletResponse response
    ) throws Exception {
        Map<String, String> mappedClaims = null;
        // A claims header takes precedence; the bearer token is parsed only when that header is
        // absent.
        String claimsFromHeader = request.getHeader(MilefenConstant.Claims);
        if(claimsFromHeader == null){
            Claims claims = this.readAccessToken(request, response, false);
            if (claims == null) {
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Claims not found in token");
                return;
            }
            mappedClaims = session.claimToMap(claims);
        }else {
            // The header must hold a flat JSON object whose values map to strings, for example
            // {"userId":"42"}; a nested object fails mapping and throws.
            mappedClaims = mapper.readValue(claimsFromHeader, new TypeReference<Map<String, String>>() {});
        }
        if (mappedClaims == null) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Not found any claims");
            return;
        }

        // Logs the user id held by the session before bindSession is called.
        System.out.println("[addAuthorizationSecurity]: UserId: "+session.getUserId());
        jwtService.bindSession(mappedClaims);

        this.addAuthorizationSecurity(request); //---> add claims to springboot auth principal
    }

    /**
     * Extracts and validates the JWT token from the request.
     * For the gateway, it also sets the 'x-fier-claims' header and builds session info.
     *
     * @param request  Incoming request
     * @param response Outgoing response
     * @return The extracted Claims if token is valid
     * @throws RuntimeException When token is invalid or missing
     */
    private Claims readAccessToken(
            @NonNull HttpServletRequest request,
            @NonNull HttpServletResponse response,
            boolean gatewayHandler
    ) throws Exception {
        Claims claims = null;
        try {
            String token = request.getHeader("Authorization");
            // The header must begin with "Bearer " including the space, so "bearer xyz" or a bare
            // token is rejected.
            if (token == null || !token.startsWith("Bearer ")) {
                throw new Exception("Invalid authorization token.");
            }
            if (token.contains("Bearer")) {
                // replace removes every occurrence, so "Bearer abc.def" becomes "abc.def".
                token = token.replace("Bearer ", "");
            }

            claims = jwtService.extractAllClaims(token);
            if (claims == null || claims.isEmpty()) {
                throw new Exception("Invalid authorization token, no claims found.");
            }

            if(gatewayHandler) {
                // Writes the full claim set as JSON into the claims header of the response before
                // the session is built.
                response.setHeader(MilefenConstant.Claims, mapper.writeValueAsString(claims)); //---> set claims to header for next service using
                jwtService.buildSessionInstance(claims);
            }
            return claims;

        }catch(Exception e){
            // Wrapping turns the checked failures above into RuntimeException, so a caller gets
            // either non-empty claims or an exception.
            throw new RuntimeException(e);
        }

    }

    private void addAuthorizationSecurity(@NonNull HttpServletRequest request){
        System.out.println("[addAuthorizationSecurity]: UserId: "+session.getUserId());
        // An authentication already in the context is kept, and nothing is set when the session
        // holds no user id.
        if (session.getUserId() != null && SecurityContextHolder.getContext().getAuthentication() == null) {
            UsernamePasswordAuthenticationToken authToken = new UsernamePasswordAuthenticationToken(
                    session.getUserId(),
                    null,
                    session.getRoles());

            // Details record request data such as the remote address and session id.
            authToken.setDetails(new WebAuthenticationDetailsSource().buildDetails(request));
            SecurityContextHolder.getContext().setAuthentication(authToken);
            System.out.println("Authorities: "+authToken.getAuthorities());
        }
    }

    private void isAnonymousRoute(HttpServletRequest request){
        String url = request.getRequestURL().toString();
        List<String> anonymousRoutes = milefenConfig.getAuthorize().getRoutes();
        boolean isAnonymous = anonymousRoutes.stream().anyMatch(x-> url.contains(x.replaceAll("/\\*\\*$", "")));
        if(!isAnonymous){
            // Signals a non-matching route by throwing rather than by returning a flag.
            throw new RuntimeException("You have not authorize to access");
        }
    }



    /**
     * Logs each request header name and its first value at info level.
     */
    private void showHeaders(HttpServletRequest httpRequest){
        Enumeration<String> headerNames = httpRequest.getHeaderNames();
        logger.info("Headers in request call.");
        while(headerNames.hasMoreElements()){
            String headerName = headerNames.nextElement();
            String headerValue = httpRequest.getHeader(headerName);
            logger.info(headerName+":    ->  "+headerValue);
        }
    }


}
