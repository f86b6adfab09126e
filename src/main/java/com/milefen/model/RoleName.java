/*
 * Role name strings: Admin, User and Client.
 */
package com.milefen.model;

public class RoleName {
    public static final String Admin = "Admin";
    public static final String User = "User";
    public static final String Client = "Client";
}
