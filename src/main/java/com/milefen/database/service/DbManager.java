/*
 * Maps annotated plain objects to table rows over one JdbcTemplate. save builds a parameterised
 * INSERT from the entity's column fields and writes a generated key back into it. getById builds a
 * SELECT on the @Id column and fills a fresh instance by reflection. Both go through the same
 * three helpers, so table and column names resolve identically on write and read: an annotation's
 * non-empty name wins, and otherwise the simple class or field name is used. Only fields declared
 * directly on the class count, because getDeclaredFields leaves out inherited ones.
 */
package com.milefen.database.service;

import com.milefen.database.annotations.Auto;
import com.milefen.database.annotations.Column;
import com.milefen.database.annotations.Id;
import com.milefen.database.annotations.Table;
import com.milefen.database.annotations.Transient;
import com.milefen.database.utils.Template;

import in.bottomhalf.common.models.DatabaseProperties;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.core.convert.support.DefaultConversionService;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.jdbc.support.KeyHolder;

/**
 * Table access on one connection, built per request from the default connection. A class marked
 * with @Table is a table; each of its fields not marked @Transient is a column.
 */
public class DbManager {

    /**
     * Built once in the constructor from the given properties; every statement of this instance
     * runs through it.
     */
    private final JdbcTemplate jdbcTemplate;

    public DbManager(DatabaseProperties properties) throws Exception {
        Template template = new Template();
        this.jdbcTemplate = template.getTemplate(properties);
    }

    /**
     * Inserts the entity as one row. A field marked @Auto is left out of the insert and receives
     * the generated key.
     */
    public void save(Object entity) throws Exception {
        // columns and values grow in step, so entry i of values binds to placeholder i + 1 of the
        // SQL built below.
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        Field auto = null;
        // An @Auto field is not inserted, so its column is left to the database; if several fields
        // carry @Auto, the last one seen is the one that takes the key.
        for (Field field : columnFields(entity.getClass())) {
            if (field.isAnnotationPresent(Auto.class)) {
                auto = field;
            } else {
                columns.add(columnName(field));
                values.add(field.get(entity));
            }
        }

        // For the tests' Account this gives, in declared-field order, INSERT INTO milefen_account
        // (name, balance) VALUES (?, ?), since account_id is @Auto and note is @Transient.
        String sql = "INSERT INTO " + tableName(entity.getClass()) + " (" + String.join(", ", columns)
                + ") VALUES (" + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")";
        KeyHolder keyHolder = new GeneratedKeyHolder();
        // Values are bound as parameters rather than pasted into the text; table and column names
        // are pasted in, taken from annotations and field names.
        jdbcTemplate.update(connection -> {
            PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
            for (int i = 0; i < values.size(); i++) {
                statement.setObject(i + 1, values.get(i));
            }
            return statement;
        }, keyHolder);

        if (auto != null) {
            // The driver hands back the generated key as some Number, and the shared conversion
            // service fits it to the field's declared type, such as Long for accountId.
            auto.set(entity, DefaultConversionService.getSharedInstance().convert(keyHolder.getKey(), auto.getType()));
        }
    }

    /**
     * The row whose @Id column equals id, mapped onto the fields by their column names; null when
     * there is none.
     */
    public <T> T getById(Object id, Class<T> type) throws Exception {
        // The same field list serves both to find the key column and to fill every column of each
        // row afterwards.
        List<Field> fields = columnFields(type);
        // Only the first @Id field is used, and a type without one fails before any query runs.
        Field idField = fields.stream().filter(x -> x.isAnnotationPresent(Id.class)).findFirst()
                .orElseThrow(() -> new Exception("No @Id field in " + type.getName()));
        // A no-argument constructor is required; setAccessible lets a non-public one be used, such
        // as the implicit one of the tests' nested Account class.
        Constructor<T> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);

        String sql = "SELECT * FROM " + tableName(type) + " WHERE " + columnName(idField) + " = ?";
        // The id is bound to the single placeholder, and each returned row becomes one new
        // instance.
        List<T> rows = jdbcTemplate.query(sql, (resultSet, rowNumber) -> {
            try {
                T entity = constructor.newInstance();
                for (Field field : fields) {
                    // findColumn throws when the row has no column for a field, so every
                    // non-transient field needs a matching column; getResultSetValue reads the
                    // value as the field's type, e.g. an INT column into an int field.
                    field.set(entity, JdbcUtils.getResultSetValue(resultSet, resultSet.findColumn(columnName(field)), field.getType()));
                }
                return entity;
            } catch (ReflectiveOperationException e) {
                // A RowMapper may throw only SQLException, so checked reflection errors are
                // wrapped in an unchecked one.
                throw new IllegalStateException(e);
            }
        }, id);

        // Extra rows for the same id are ignored, and no row gives null rather than an exception.
        return rows.isEmpty() ? null : rows.get(0);
    }

    private String tableName(Class<?> type) {
        Table table = type.getAnnotation(Table.class);
        // An empty name on @Table falls back just as a missing annotation does.
        return table == null || table.name().isEmpty() ? type.getSimpleName() : table.name();
    }

    private String columnName(Field field) {
        Column column = field.getAnnotation(Column.class);
        return column == null || column.name().isEmpty() ? field.getName() : column.name();
    }

    private List<Field> columnFields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Field field : type.getDeclaredFields()) {
            // Static fields, synthetic ones such as an inner class's reference to its outer
            // instance, and @Transient fields are skipped; setAccessible lets save and getById
            // read and write private fields.
            if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic() && !field.isAnnotationPresent(Transient.class)) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

}
