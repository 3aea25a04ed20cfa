/*
 * Carries four string values under the JSON names authString, userName, confirmPassword and
 * newPassword, each with a plain getter and setter. There is no NON_NULL include, so a value that
 * was never set is written out as an explicit JSON null rather than left out.
 */
package com.welvitro.virtserver.gen.resource.model.v3;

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

 @JsonProperty("authString")  public String getAuthString() {
    return authString;
  }
  /**
   * Any string, null included, is stored as given.
   */
  public void setAuthString(String authString) {
    this.authString = authString;
  }

 @JsonProperty("userName")  public String getUserName() {
    return userName;
  }
  public void setUserName(String userName) {
    this.userName = userName;
  }

 @JsonProperty("confirmPassword")  public String getConfirmPassword() {
    return confirmPassword;
  }
  public void setConfirmPassword(String confirmPassword) {
    this.confirmPassword = confirmPassword;
  }

 @JsonProperty("newPassword")  public String getNewPassword() {
    return newPassword;
  }
  public void setNewPassword(String newPassword) {
    this.newPassword = newPassword;
  }

}
