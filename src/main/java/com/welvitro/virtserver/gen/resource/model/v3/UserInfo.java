/*
 * Holds a user's login, password, an admin flag and three profile strings, all read from JSON
 * through the annotated fields and exposed only by getters. The admin flag is a Boolean, so it
 * stays null when the body leaves it out, which is distinct from false.
 */
package com.welvitro.virtserver.gen.resource.model.v3;

import com.fasterxml.jackson.annotation.JsonProperty;

public class UserInfo {

  @JsonProperty("login")
  private String login = null;

  @JsonProperty("password")
  private String password = null;

  @JsonProperty("isAdmin")
  private Boolean isAdmin = null;

  @JsonProperty("email")
  private String email = null;

  @JsonProperty("firstName")
  private String firstName = null;

  @JsonProperty("lastName")
  private String lastName = null;

 @JsonProperty("login")  public String getLogin() {
    return login;
  }

 @JsonProperty("password")  public String getPassword() {
    return password;
  }

 @JsonProperty("isAdmin")  public Boolean getIsAdmin() {
    return isAdmin;
  }

 @JsonProperty("email")  public String getEmail() {
    return email;
  }

 @JsonProperty("firstName")  public String getFirstName() {
    return firstName;
  }

 @JsonProperty("lastName")  public String getLastName() {
    return lastName;
  }

}
