/*
 * An account's user, carrying the numeric customer id, and a vendor flag; it is read-only, as
 * there are no setters.
 */
package com.zensatro.model;

public class Account {
    private User user;
    private boolean vendor;

    public User getUser() {
        return this.user;
    }

    public boolean isVendor() {
        return this.vendor;
    }

    public static class User {
        private int id;

        public int getId() {
            return this.id;
        }
    }
}
