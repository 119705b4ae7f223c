/*
 * Process-wide client state: a singleton built by initialize from the app's description, holding
 * an account and a password in memory. The sign-in flag, user id and email are read live from the
 * app's shared preferences on every call. Those reads go through Application.getInstance, so they
 * need the Application created first. getInstance here returns null until initialize has run.
 */
package com.zensatro.model;

import android.content.SharedPreferences;

import com.zensatro.Application;

public class ZensaTroClient {
    private static ZensaTroClient instance;
    private final ApplicationDescription applicationDescription;
    private Account account;
    private String password;

    private ZensaTroClient(ApplicationDescription applicationDescription) {
        this.applicationDescription = applicationDescription;
    }

    public static void initialize(ApplicationDescription applicationDescription) {
        // Each call replaces the instance, dropping any account and password the previous one
        // held.
        instance = new ZensaTroClient(applicationDescription);
    }

    public static ZensaTroClient getInstance() {
        return instance;
    }

    public static boolean hasBeenInitialized() {
        return instance != null;
    }

    public ApplicationDescription getApplicationDescription() {
        return this.applicationDescription;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    // The session that AuthenticationService.doAfterAuthenticate keeps
    public boolean isAuthenticated() {
        return session().getBoolean("authenticated", false);
    }

    /**
     * Gives -1 when no user id is stored.
     */
    public int getUser_id() {
        return session().getInt("user_id", -1);
    }

    public String getEmail() {
        return session().getString("username", "");
    }

    // Kept in memory only, for the token request and the Basic credentials
    public String getPassword() {
        return this.password == null ? "" : this.password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    private static SharedPreferences session() {
        return Application.getInstance().getSharedPreferences();
    }
}
