/*
 * Endpoint URLs built by appending paths to the base address; being static finals, they are fixed
 * when the class is first initialized.
 */
package com.zensatro.controller;

public class WsConfig {
    // The store's web service; the system property zensatro.server_url points the app at another one
    public static final String SERVER_URL = System.getProperty("zensatro.server_url", "http://127.0.0.1:8080/");
    public static final String AUTHENTICATE = SERVER_URL + "customers/authenticate";
    public static final String CREATE_ACCOUNT = SERVER_URL + "customers";
    /**
     * Callers swap ID for a customer id, giving for example customers/42.
     */
    public static final String EDIT_CONTACT = SERVER_URL + "customers/ID";
    public static final String FORGOT_PASSWORD = SERVER_URL + "customers/password";
}
