/*
 * Holds an email, password, first name and last name read from JSON. There are getters and no
 * setters, so each value is either what the body gave or null when the body left it out.
 */
package com.welvitro.virtserver.gen.resource.model.v3;

import com.fasterxml.jackson.annotation.JsonProperty;

public class UserProfileInformation {

  @JsonProperty("email")
  private String email = null;

  @JsonProperty("password")
  private String password = null;

  @JsonProperty("firstName")
  private String firstName = null;

  @JsonProperty("lastName")
  private String lastName = null;

 @JsonProperty("email")  public String getEmail() {
    return email;
  }

 @JsonProperty("password")  public String getPassword() {
    return password;
  }

 @JsonProperty("firstName")  public String getFirstName() {
    return firstName;
  }

 @JsonProperty("lastName")  public String getLastName() {
    return lastName;
  }

}
