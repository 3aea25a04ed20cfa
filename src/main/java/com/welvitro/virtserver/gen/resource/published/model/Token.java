/*
 * A JSON body with one token property, left out when null; with no Set flag, an unset token cannot
 * be told from a null one.
 */
package com.welvitro.virtserver.gen.resource.published.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class Token {

  @JsonProperty("token")
  private String token = null;

 @JsonProperty("token")  public String getToken() {
    return token;
  }
  public void setToken(String token) {
    this.token = token;
  }

}
