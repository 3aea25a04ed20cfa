/*
 * Carries login and password-change strings read from JSON; the class has no setters and no
 * chaining methods, so Jackson fills the private fields through their @JsonProperty annotations
 * and other code can only read them.
 */
package com.welvitro.virtserver.gen.resource.model.v2;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Credentials {

  @JsonProperty("authString")
  private String authString = null;

  @JsonProperty("userName")
  private String userName = null;

  @JsonProperty("confirmPassword")
  private String confirmPassword = null;

  @JsonProperty("newPassword")
  private String newPassword = null;

 /**
  * Each getter repeats its field's property name, so reading and writing use the same JSON key.
  */
 @JsonProperty("authString")  public String getAuthString() {
    return authString;
  }

 @JsonProperty("userName")  public String getUserName() {
    return userName;
  }

 @JsonProperty("confirmPassword")  public String getConfirmPassword() {
    return confirmPassword;
  }

 @JsonProperty("newPassword")  public String getNewPassword() {
    return newPassword;
  }

}
