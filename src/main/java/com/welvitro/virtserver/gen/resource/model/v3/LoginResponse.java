/*
 * Holds a ticket string and an optional warning, both filled through setters and written out as
 * JSON. A warning left null is still written, as a JSON null.
 */
package com.welvitro.virtserver.gen.resource.model.v3;

import com.fasterxml.jackson.annotation.JsonProperty;

public class LoginResponse {

  @JsonProperty("loginTicket")
  private String loginTicket = null;

  @JsonProperty("warning")
  private String warning = null;

 @JsonProperty("loginTicket")  public String getLoginTicket() {
    return loginTicket;
  }
  public void setLoginTicket(String loginTicket) {
    this.loginTicket = loginTicket;
  }

 @JsonProperty("warning")  public String getWarning() {
    return warning;
  }
  public void setWarning(String warning) {
    this.warning = warning;
  }

}
