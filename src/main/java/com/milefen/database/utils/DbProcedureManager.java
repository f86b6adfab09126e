/*
 * Calls stored procedures on one database through a JdbcTemplate that Template builds from the
 * given properties, and maps the first result set to typed objects with Jackson. executeProcedure
 * runs the call. execute, getList and getRecords wrap it and differ only in what they return for
 * rows under #result-set-1: the first row or null, a list that is never null, or the raw converted
 * list. convertType does the same first-row mapping on a result map that has already been fetched.
 */
package com.milefen.database.utils;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;

import in.bottomhalf.common.models.DatabaseProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.SqlParameter;
import org.springframework.jdbc.core.simple.SimpleJdbcCall;

public class DbProcedureManager {

    /**
     * Field-injected, so it is set only when Spring manages the instance; the constructor never
     * assigns it.
     */
    @Autowired
    ObjectMapper mapper;

    private final DatabaseProperties databaseProperties;
    private final JdbcTemplate jdbcTemplate;

    /**
     * Builds a private JdbcTemplate over a new DriverManagerDataSource; exceptions from Template
     * propagate out of the constructor.
     */
    @Autowired
    public DbProcedureManager(DatabaseProperties properties) throws Exception {
        this.databaseProperties = properties;
        Template template = new Template();
        this.jdbcTemplate = template.getTemplate(properties);
    }

    /**
     * Only #result-set-1, the key SimpleJdbcCall uses for the first undeclared result set, is
     * mapped. Returns the first row, or null when there are no rows or no result set.
     */
    public <T> T convertType(Map<String, Object> resultSet, Class<T> clazz) {
        // A List-of-clazz type makes Jackson turn each row map into one clazz object. For example,
        // rows [{id:1},{id:2}] become two objects, and the first is returned.
        JavaType type = TypeFactory.defaultInstance().constructCollectionType(List.class, clazz);
        List<T> result = mapper.convertValue(resultSet.get("#result-set-1"), type);
        if (result == null || result.isEmpty()) return null;

        return result.get(0);
    }

    /**
     * Runs the procedure, then maps it the same way as convertType; an empty first result set
     * gives null rather than an exception.
     */
    public <T> T execute(String procedureName, List<DbParameters> sqlParams, Class<T> tClass) throws Exception {
        Map<String, Object> resultSet = executeProcedure(procedureName, sqlParams);

        JavaType type = TypeFactory.defaultInstance().constructCollectionType(List.class, tClass);
        List<T> result = mapper.convertValue(resultSet.get("#result-set-1"), type);
        if (result == null || result.isEmpty()) return null;

        return result.get(0);
    }

    /**
     * Returns a new empty list when there are no rows or no result set, while getRecords returns
     * the mapper output unchanged.
     */
    public <T> List<T> getList(String procedureName, Class<T> tClass, DbParameters... sqlParams) throws Exception {
        // The varargs become an unmodifiable list; with no arguments the procedure is called with
        // no declared parameters.
        Map<String, Object> resultSet = executeProcedure(procedureName, Arrays.stream(sqlParams).toList());
        JavaType type = TypeFactory.defaultInstance().constructCollectionType(List.class, tClass);
        List<T> result = mapper.convertValue(resultSet.get("#result-set-1"), type);
        if (result == null || result.isEmpty()) return new ArrayList<>();

        return result;
    }

    /**
     * Returns null when there is no first result set, because Jackson converts a null value to
     * null.
     */
    public <T> List<T> getRecords(String procedureName, List<DbParameters> sqlParams, Class<T> tClass) throws Exception {
        Map<String, Object> resultSet = executeProcedure(procedureName, sqlParams);
        JavaType type = TypeFactory.defaultInstance().constructCollectionType(List.class, tClass);
        return mapper.convertValue(resultSet.get("#result-set-1"), type);
    }

    public Map<String, Object> executeProcedure(String procedureName, List<DbParameters> sqlParams) throws Exception {
        // The catalog is the configured database name, so the procedure is looked up there.
        SimpleJdbcCall simpleJdbcCall =
                new SimpleJdbcCall(jdbcTemplate)
                        .withCatalogName(databaseProperties.getDatabase())
                        .withProcedureName(procedureName);
        // Keyed by parameter name: a repeated name overwrites the earlier value, while both
        // SqlParameter declarations are still added.
        Map<String, Object> paramSet = new HashMap<>();

        try {
            for (DbParameters dbParameters : sqlParams) {
                paramSet.put(dbParameters.parameter, dbParameters.value);
                // Parameters are declared in list order, and type is the java.sql.Types code used
                // for binding.
                simpleJdbcCall.addDeclaredParameter(new SqlParameter(dbParameters.parameter, dbParameters.type));
            }

            // One map holds output parameters and result sets; unnamed result sets appear under
            // keys such as #result-set-1.
            return simpleJdbcCall.execute(paramSet);
        } catch (Exception e) {
            // Every failure is rethrown as a plain Exception with the original error as its cause.
            throw new Exception(e);
        }

    }

}
