/*
 * Stand-in: replaces JwtSecret of the maker's own library in.bottomhalf.common.models, which no
 * registry serves. Only the members milefen calls.
 */
package in.bottomhalf.common.models;

/**
 * A signing key, bound from milefen.jwt-secret or read from a hub file as JSON.
 */
public class JwtSecret {
    private String key;
    private boolean primary;
    private long expiryTimeInSeconds;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean isPrimary() {
        return primary;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    public long getExpiryTimeInSeconds() {
        return expiryTimeInSeconds;
    }

    public void setExpiryTimeInSeconds(long expiryTimeInSeconds) {
        this.expiryTimeInSeconds = expiryTimeInSeconds;
    }
}
