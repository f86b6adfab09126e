/*
 * Stand-in: replaces DatabaseProperties of the maker's own library in.bottomhalf.common.models,
 * which no registry serves. Only the members milefen calls.
 */
package in.bottomhalf.common.models;

/**
 * One database connection, bound from spring.datasource or read from a hub file as JSON.
 */
public class DatabaseProperties {
    private String url;
    private String username;
    private String userId;
    private String password;
    private String driverClassName;
    private String database;

    /**
     * Throws naming the first of url, database and driverClassName that is missing or empty.
     */
    public void validate() throws Exception {
        if (url == null || url.isEmpty()) {
            throw new Exception("url is missing in the database configuration");
        }
        if (database == null || database.isEmpty()) {
            throw new Exception("database is missing in the database configuration");
        }
        if (driverClassName == null || driverClassName.isEmpty()) {
            throw new Exception("driverClassName is missing in the database configuration");
        }
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDriverClassName() {
        return driverClassName;
    }

    public void setDriverClassName(String driverClassName) {
        this.driverClassName = driverClassName;
    }

    public String getDatabase() {
        return database;
    }

    public void setDatabase(String database) {
        this.database = database;
    }
}
