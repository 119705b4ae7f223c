/*
 * Immutable set of a customer's contact fields, which the edit-account call takes. Every field is
 * set once in the constructor and returned unchanged.
 */
package com.zensatro.model;

public class ContactInfo {
    private final String firstName;
    private final String lastName;
    private final String address;
    private final String city;
    private final String state;
    private final String zip;
    private final String phone;

    /**
     * The seven arguments are all strings in a fixed order: first name, last name, address, city,
     * state, zip, phone. Swapping two of them still compiles, and none is checked for null.
     */
    public ContactInfo(String firstName, String lastName, String address, String city, String state, String zip, String phone) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.address = address;
        this.city = city;
        this.state = state;
        this.zip = zip;
        this.phone = phone;
    }

    public String getFirstName() {
        return this.firstName;
    }

    public String getLastName() {
        return this.lastName;
    }

    public String getAddress() {
        return this.address;
    }

    public String getCity() {
        return this.city;
    }

    public String getState() {
        return this.state;
    }

    public String getZip() {
        return this.zip;
    }

    public String getPhone() {
        return this.phone;
    }
}
