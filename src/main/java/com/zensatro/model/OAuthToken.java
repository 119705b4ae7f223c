/*
 * Access token from the token endpoint; only the absolute expiry can be changed, and the other
 * fields have no setters.
 */
package com.zensatro.model;

public class OAuthToken {
    private String access_token;
    // Lifetime in seconds, as the token endpoint gives it
    private long expires_in;
    // When the token expires, in milliseconds since the epoch
    private long time_expire;

    public String getAccessToken() {
        return this.access_token;
    }

    /**
     * Gives the lifetime, not the expiry instant; getTime_expire gives that.
     */
    public long getExpiry() {
        return this.expires_in;
    }

    public long getTime_expire() {
        return this.time_expire;
    }

    public void setTime_expire(long time_expire) {
        this.time_expire = time_expire;
    }
}
