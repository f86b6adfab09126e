/*
 * Supplies the library's beans: a request filter service and a JWT service unless the application
 * defines its own, a route validator, the MilefenConfig singleton, and two database helpers. The
 * two database helpers are built per HTTP request from the default connection of that singleton.
 * Because the singleton is filled by the configuration loader, these helpers use whatever it holds
 * when each request creates them.
 */
package com.milefen.configures;

import com.milefen.database.service.DbManager;
import com.milefen.database.utils.DbProcedureManager;
import com.milefen.model.MilefenConfig;
import com.milefen.service.JwtService;
import com.milefen.service.RequestFilterService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.web.context.annotation.RequestScope;

/**
 * Registered only when RequestFilterService is on the classpath. It also scans com.milefen.* so
 * the library's other components are picked up.
 */
@AutoConfiguration
@ConditionalOnClass(RequestFilterService.class)
@ComponentScan(basePackages = "com.milefen.*")
public class AutoConfigureServices {

    @Bean
    @ConditionalOnMissingBean
    public RequestFilterService authService() {
        return new RequestFilterService();
    }

    @Bean
    @ConditionalOnMissingBean
    public JwtService jwtService() {
        return new JwtService();
    }

    @Bean
    public RouteValidator filterRouteValidator() {
        return new RouteValidator();
    }

    /**
     * Exposes the existing singleton rather than a new object, so injected MilefenConfig and
     * MilefenConfig.getInstance() share one state.
     */
    @Bean
    public MilefenConfig mileFenConfig() {
        return MilefenConfig.getInstance();
    }

    /**
     * Request scope with a class-based proxy means a new manager is built for each HTTP request,
     * with a new JdbcTemplate and data source. The proxy lets longer-lived beans hold it.
     * Exceptions from Template, such as a missing user name, surface when the bean is first used
     * in a request.
     */
    @Bean
    @RequestScope(proxyMode = ScopedProxyMode.TARGET_CLASS)
    public DbProcedureManager dbProcedureManager(@Autowired MilefenConfig milefenConfig) throws Exception {
        MilefenConfig.DatasourceModel con = milefenConfig.getDefaultConnection();
        return new DbProcedureManager(con.getProperties());
    }

    @Bean
    @RequestScope(proxyMode = ScopedProxyMode.TARGET_CLASS)
    public DbManager dbManager(@Autowired MilefenConfig milefenConfig) throws Exception {
        MilefenConfig.DatasourceModel con = milefenConfig.getDefaultConnection();
        return new DbManager(con.getProperties());
    }

}
