/*
 * Holds four optional strings under the JSON names connectionType, clientId, providerUrl and
 * domainName, each with a plain getter and setter and no set flags. A value left null is omitted
 * when the object is written as JSON, so only the details that were filled in appear in the
 * output.
 */
package com.welvitro.virtserver.gen.resource.published.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class AuthDetails {

  @JsonProperty("connectionType")
  private String connectionType = null;

  @JsonProperty("clientId")
  private String clientId = null;

  @JsonProperty("providerUrl")
  private String providerUrl = null;

  @JsonProperty("domainName")
  private String domainName = null;

 @JsonProperty("connectionType")  public String getConnectionType() {
    return connectionType;
  }
  public void setConnectionType(String connectionType) {
    this.connectionType = connectionType;
  }

 @JsonProperty("clientId")  public String getClientId() {
    return clientId;
  }
  public void setClientId(String clientId) {
    this.clientId = clientId;
  }

 @JsonProperty("providerUrl")  public String getProviderUrl() {
    return providerUrl;
  }
  public void setProviderUrl(String providerUrl) {
    this.providerUrl = providerUrl;
  }

 @JsonProperty("domainName")  public String getDomainName() {
    return domainName;
  }
  public void setDomainName(String domainName) {
    this.domainName = domainName;
  }

}
