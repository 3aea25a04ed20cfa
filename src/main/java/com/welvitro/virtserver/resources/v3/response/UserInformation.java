/*
 * A mutable bean with a login, first and last name, email, UserSource and a list of role names,
 * each read and written through a plain getter and setter. No field has a default, so any property
 * left unset stays null.
 */
package com.welvitro.virtserver.resources.v3.response;

import com.welvitro.virtserver.db.users.UserSource;

import java.util.List;

/**
 * A user as the web client sees it: no password, role names only.
 */
public class UserInformation {
    private String login;
    private String firstName;
    private String lastName;
    private String email;
    private UserSource userSource;
    private List<String> roles;

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public UserSource getUserSource() {
        return userSource;
    }

    public void setUserSource(UserSource userSource) {
        this.userSource = userSource;
    }

    /**
     * Returns the same list that setRoles stored, not a copy, so changes made through it show in
     * this object.
     */
    public List<String> getRoles() {
        return roles;
    }

    public void setRoles(List<String> roles) {
        this.roles = roles;
    }
}
