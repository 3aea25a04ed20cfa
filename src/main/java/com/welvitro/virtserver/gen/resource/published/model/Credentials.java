/*
 * Reads a user name and password from JSON, with getters only; a null value is left out if the
 * object is written back as JSON.
 */
package com.welvitro.virtserver.gen.resource.published.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class Credentials {

  @JsonProperty("userName")
  private String userName = null;

  @JsonProperty("password")
  private String password = null;

 @JsonProperty("userName")  public String getUserName() {
    return userName;
  }

 @JsonProperty("password")  public String getPassword() {
    return password;
  }

}
