/*
 * Holds the old and new password read from a JSON body; with no setters, only Jackson's field
 * access fills the two values.
 */
package com.welvitro.virtserver.gen.resource.model.v3;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ChangePasswordInfo {

  @JsonProperty("oldPassword")
  private String oldPassword = null;

  @JsonProperty("newPassword")
  private String newPassword = null;

 @JsonProperty("oldPassword")  public String getOldPassword() {
    return oldPassword;
  }

 @JsonProperty("newPassword")  public String getNewPassword() {
    return newPassword;
  }

}
