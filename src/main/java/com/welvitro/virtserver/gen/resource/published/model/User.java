/*
 * Carries a user's userId, userName, password, firstName, lastName, email and admin properties as
 * JSON. Each property has a fluent method that returns this for chaining and a void setter; both
 * assign the value and mark the property's flag, which then stays true. Unlike SlmActivationInfo,
 * this class defines no equals, hashCode or toString, so two instances compare by identity.
 */
package com.welvitro.virtserver.gen.resource.published.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Null properties are left out of JSON. Each Set flag records whether the property was assigned,
 * even to null, so an update can tell an absent property from a null one.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class User {

  /**
   * Boxed, so an id that was never given stays null and is left out of the JSON instead of
   * appearing as 0.
   */
  @JsonProperty("userId")
  private Long userId = null;
  /**
   * Ignored by Jackson, so it is never written as a property; only the fluent method or the setter
   * makes it true.
   */
  @JsonIgnore
  private boolean userIdSet = false;

  @JsonProperty("userName")
  private String userName = null;
  @JsonIgnore
  private boolean userNameSet = false;

  @JsonProperty("password")
  private String password = null;
  @JsonIgnore
  private boolean passwordSet = false;

  @JsonProperty("firstName")
  private String firstName = null;
  @JsonIgnore
  private boolean firstNameSet = false;

  @JsonProperty("lastName")
  private String lastName = null;
  @JsonIgnore
  private boolean lastNameSet = false;

  @JsonProperty("email")
  private String email = null;
  @JsonIgnore
  private boolean emailSet = false;

  /**
   * A boxed Boolean, so besides true and false it can hold null, which means no admin value is
   * sent.
   */
  @JsonProperty("admin")
  private Boolean admin = null;
  @JsonIgnore
  private boolean adminSet = false;

  public User userId(Long userId) {
    this.userIdSet = true;
    this.userId = userId;
    return this;
  }

 @JsonProperty("userId")  public Long getUserId() {
    return userId;
  }
  /**
   * An update can apply userId only when this is true, even when getUserId returns null.
   */
  @JsonIgnore
  public boolean isUserIdSet() {
      return userIdSet;
  }
  /**
   * Same effect as userId(...), but returns nothing, for callers that use bean setters.
   */
  public void setUserId(Long userId) {
    this.userIdSet = true;
    this.userId = userId;
  }

  public User userName(String userName) {
    this.userNameSet = true;
    this.userName = userName;
    return this;
  }

 @JsonProperty("userName")  public String getUserName() {
    return userName;
  }
  @JsonIgnore
  public boolean isUserNameSet() {
      return userNameSet;
  }
  public void setUserName(String userName) {
    this.userNameSet = true;
    this.userName = userName;
  }

  public User password(String password) {
    this.passwordSet = true;
    this.password = password;
    return this;
  }

 @JsonProperty("password")  public String getPassword() {
    return password;
  }
  @JsonIgnore
  public boolean isPasswordSet() {
      return passwordSet;
  }
  public void setPassword(String password) {
    this.passwordSet = true;
    this.password = password;
  }

  public User firstName(String firstName) {
    this.firstNameSet = true;
    this.firstName = firstName;
    return this;
  }

 @JsonProperty("firstName")  public String getFirstName() {
    return firstName;
  }
  @JsonIgnore
  public boolean isFirstNameSet() {
      return firstNameSet;
  }
  public void setFirstName(String firstName) {
    this.firstNameSet = true;
    this.firstName = firstName;
  }

  public User lastName(String lastName) {
    this.lastNameSet = true;
    this.lastName = lastName;
    return this;
  }

 @JsonProperty("lastName")  public String getLastName() {
    return lastName;
  }
  @JsonIgnore
  public boolean isLastNameSet() {
      return lastNameSet;
  }
  public void setLastName(String lastName) {
    this.lastNameSet = true;
    this.lastName = lastName;
  }

  public User email(String email) {
    this.emailSet = true;
    this.email = email;
    return this;
  }

 @JsonProperty("email")  public String getEmail() {
    return email;
  }
  @JsonIgnore
  public boolean isEmailSet() {
      return emailSet;
  }
  public void setEmail(String email) {
    this.emailSet = true;
    this.email = email;
  }

  public User admin(Boolean admin) {
    this.adminSet = true;
    this.admin = admin;
    return this;
  }

 /**
  * The getter is named isAdmin on a boxed Boolean; the annotation binds it to the admin property,
  * as the field's annotation does.
  */
 @JsonProperty("admin")  public Boolean isAdmin() {
    return admin;
  }
  @JsonIgnore
  public boolean isAdminSet() {
      return adminSet;
  }
  public void setAdmin(Boolean admin) {
    this.adminSet = true;
    this.admin = admin;
  }

}
