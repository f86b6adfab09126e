package com.milefen.database.utils;

/**
 * One named stored-procedure parameter; type is a java.sql.Types value.
 */
public class DbParameters {
    String parameter;
    Object value;
    int type;

    public DbParameters(String parameter, Object value, int type) {
        this.parameter = parameter;
        this.value = value;
        this.type = type;
    }
}
