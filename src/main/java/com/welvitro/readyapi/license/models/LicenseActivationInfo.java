/*
 * Mutable carrier of the owner's contact fields, filled by chained calls and read back through
 * plain getters. Each fluent method assigns one field and returns this, so a form can be built as
 * new LicenseActivationInfo().email(e).firstName(f).company(c). Every field is a String and stays
 * null until its method is called.
 */
package com.welvitro.readyapi.license.models;

/**
 * Details of the licence owner sent with a licence file activation.
 */
public class LicenseActivationInfo {

    private String email;
    private String firstName;
    private String lastName;
    private String title;
    private String company;
    private String address;
    private String city;
    private String zipCode;
    /**
     * A plain String set by state(...), kept beside the address fields; it has no link to any
     * licence state.
     */
    private String state;
    private String country;
    private String phone;

    /**
     * Overwrites on a repeat call, so the last value wins; nothing is trimmed or checked, and null
     * or empty input is stored as given.
     */
    public LicenseActivationInfo email(String email) {
        this.email = email;
        return this;
    }

    public LicenseActivationInfo firstName(String firstName) {
        this.firstName = firstName;
        return this;
    }

    public LicenseActivationInfo lastName(String lastName) {
        this.lastName = lastName;
        return this;
    }

    public LicenseActivationInfo title(String title) {
        this.title = title;
        return this;
    }

    public LicenseActivationInfo company(String company) {
        this.company = company;
        return this;
    }

    public LicenseActivationInfo address(String address) {
        this.address = address;
        return this;
    }

    public LicenseActivationInfo city(String city) {
        this.city = city;
        return this;
    }

    public LicenseActivationInfo zipCode(String zipCode) {
        this.zipCode = zipCode;
        return this;
    }

    public LicenseActivationInfo state(String state) {
        this.state = state;
        return this;
    }

    public LicenseActivationInfo country(String country) {
        this.country = country;
        return this;
    }

    public LicenseActivationInfo phone(String phone) {
        this.phone = phone;
        return this;
    }

    /**
     * Each getter returns the field exactly as it was set, or null if its fluent method was never
     * called.
     */
    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getTitle() {
        return title;
    }

    public String getCompany() {
        return company;
    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public String getZipCode() {
        return zipCode;
    }

    public String getState() {
        return state;
    }

    public String getCountry() {
        return country;
    }

    public String getPhone() {
        return phone;
    }
}
