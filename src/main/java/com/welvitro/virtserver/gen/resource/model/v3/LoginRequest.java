/*
 * Holds the login name and password read from a JSON body; there are no setters, so Jackson fills
 * both through the annotated fields.
 */
package com.welvitro.virtserver.gen.resource.model.v3;

import com.fasterxml.jackson.annotation.JsonProperty;

public class LoginRequest {

  @JsonProperty("login")
  private String login = null;

  @JsonProperty("password")
  private String password = null;

 @JsonProperty("login")  public String getLogin() {
    return login;
  }

 @JsonProperty("password")  public String getPassword() {
    return password;
  }

}
