/*
 * Holds the host and port of a floating license server, both optional and left out of JSON when
 * null. Setters and chainable methods store the value and also raise a JSON-ignored flag, so
 * isHostSet and isPortSet tell an explicit null apart from a value never assigned. Equality and
 * hash look only at host and port.
 */
package com.welvitro.virtserver.gen.resource.published.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class FloatingLicenseServerInfo {

  @JsonProperty("host")
  private String host = null;
  @JsonIgnore
  private boolean hostSet = false;

  @JsonProperty("port")
  private Integer port = null;
  @JsonIgnore
  private boolean portSet = false;

  /**
   * Marks host as set before storing it and returns this object for chaining.
   */
  public FloatingLicenseServerInfo host(String host) {
    this.hostSet = true;
    this.host = host;
    return this;
  }

  @Schema(description = "")
 @JsonProperty("host")  public String getHost() {
    return host;
  }
  @JsonIgnore
  public boolean isHostSet() {
      return hostSet;
  }
  public void setHost(String host) {
    this.hostSet = true;
    this.host = host;
  }

  /**
   * Port is an Integer, so an unset port can stay null instead of defaulting to 0.
   */
  public FloatingLicenseServerInfo port(Integer port) {
    this.portSet = true;
    this.port = port;
    return this;
  }

  @Schema(description = "")
 @JsonProperty("port")  public Integer getPort() {
    return port;
  }
  @JsonIgnore
  public boolean isPortSet() {
      return portSet;
  }
  public void setPort(Integer port) {
    this.portSet = true;
    this.port = port;
  }

  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    // Two instances with the same host and port are equal even if only one of them had its flags
    // set.
    FloatingLicenseServerInfo floatingLicenseServerInfo = (FloatingLicenseServerInfo) o;
    return Objects.equals(this.host, floatingLicenseServerInfo.host) &&
        Objects.equals(this.port, floatingLicenseServerInfo.port);
  }

  @Override
  public int hashCode() {
    return Objects.hash(host, port);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class FloatingLicenseServerInfo {\n");

    sb.append("    host: ").append(toIndentedString(host)).append("\n");
    // An unset port prints as port: null.
    sb.append("    port: ").append(toIndentedString(port)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }

}
