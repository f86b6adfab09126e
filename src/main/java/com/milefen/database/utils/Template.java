/*
 * Turns DatabaseProperties into a DriverManagerDataSource wrapped in a JdbcTemplate. Each call
 * creates new objects, and DriverManagerDataSource opens a new connection per request without
 * pooling.
 */
package com.milefen.database.utils;

import in.bottomhalf.common.models.DatabaseProperties;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

public class Template {

     public DriverManagerDataSource getDatasource(DatabaseProperties databaseProperties) throws Exception {
            DriverManagerDataSource dataSource = new DriverManagerDataSource();
            dataSource.setDriverClassName(databaseProperties.getDriverClassName());
            if (databaseProperties.getUrl().contains(databaseProperties.getDatabase())) {
                dataSource.setUrl(databaseProperties.getUrl());
            } else {
                dataSource.setUrl(databaseProperties.getUrl() + databaseProperties.getDatabase());
            }

            // userId takes precedence over username; when both are null, construction fails with
            // an exception.
            if (databaseProperties.getUserId() != null) {
                dataSource.setUsername(databaseProperties.getUserId());
            } else if (databaseProperties.getUsername() != null) {
                dataSource.setUsername(databaseProperties.getUsername());
            } else {
                throw new Exception("Username not define in given connection detail");
            }

            dataSource.setPassword(databaseProperties.getPassword());
            // The catalog is set to the database name, the same catalog DbProcedureManager gives
            // SimpleJdbcCall.
            dataSource.setCatalog(databaseProperties.getDatabase());

            return dataSource;
    }

    public JdbcTemplate getTemplate(DatabaseProperties databaseProperties) throws Exception {
        JdbcTemplate template = new JdbcTemplate();
        template.setDataSource(getDatasource(databaseProperties));

        return template;
    }

}
