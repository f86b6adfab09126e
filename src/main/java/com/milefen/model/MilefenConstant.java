/*
 * String constants for a database name, the authorization and JSON content-type values, and the
 * x-fier- header names used for user id, roles and claims.
 */
package com.milefen.model;

public class MilefenConstant {

    public static final String DefaultDatabaseName = "main";
    public static final String Authorization = "authorization";
    public static final String ApplicationJson = "application/json";
    public static final String Code = "code";
    public static final String Claims = "x-fier-claims";
    public static final String UserId = "x-fier-userId";
    public static final String Roles = "x-fier-roles";
    public static final String HeaderPrefix = "x-fier-";
}
