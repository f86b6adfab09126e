package com.milefen.database.service;

import com.milefen.database.utils.Template;

import in.bottomhalf.common.models.DatabaseProperties;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Table access on one connection, built per request from the default connection.
 */
public class DbManager {

    private final JdbcTemplate jdbcTemplate;

    public DbManager(DatabaseProperties properties) throws Exception {
        Template template = new Template();
        this.jdbcTemplate = template.getTemplate(properties);
    }

}
