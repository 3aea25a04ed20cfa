/*
 * A mutable bean with a getter and setter for each field, so it is filled one field at a time
 * after it is built. Nothing here checks values or ties them to one another, so keeping the login,
 * source and roles consistent is up to whoever fills it.
 */
package com.welvitro.virtserver.db.model;

import com.welvitro.virtserver.db.Role;

import java.time.Instant;
import java.util.List;

/**
 * One row of the users table with the user's roles. The password is stored as given, a bcrypt hash
 * for local users. Source is the id of a UserSource.
 */
public class UserEntry {
    /**
     * A primitive long, so an entry whose id was never set reads as 0.
     */
    private long id;
    private String login;
    private String password;
    private String firstName;
    private String lastName;
    private String email;
    /**
     * Null until setCreatedAt is called.
     */
    private Instant createdAt;
    /**
     * Held as a raw long id; UserSource.convert turns it back into the enum and gives LOCAL for
     * any id it does not know.
     */
    private long source;
    /**
     * Kept by reference: setRoles stores the list it is given and getRoles returns that same list,
     * so a change made through either is seen by both.
     */
    private List<Role> roles;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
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

    public Instant getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Instant createdAt) {
        this.createdAt = createdAt;
    }

    public long getSource() {
        return source;
    }

    public void setSource(long source) {
        this.source = source;
    }

    public List<Role> getRoles() {
        return roles;
    }

    public void setRoles(List<Role> roles) {
        this.roles = roles;
    }
}
