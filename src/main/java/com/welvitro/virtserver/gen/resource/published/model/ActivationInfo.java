/*
 * Describes a license activation as an issuer plus the values that issuer needs: an access key and
 * a server, or a host and a port. Every property pairs a value with a JSON-ignored flag that its
 * setter and its fluent method turn on, so calling code can tell a property set to null from one
 * never touched. Null values are left out of JSON. Equality, hash and the text form use only the
 * five values, never the flags.
 */
package com.welvitro.virtserver.gen.resource.published.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

@Schema(description = "License activation: the online license service (issuer SLM) or a floating license server (issuer JPROD).")
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class ActivationInfo {

  @JsonProperty("issuer")
  private Issuer.IssuerEnum issuer = null;
  /**
   * Stays false until setIssuer or issuer is called; it is not written to JSON and not compared in
   * equals.
   */
  @JsonIgnore
  private boolean issuerSet = false;

  @JsonProperty("accessKey")
  private String accessKey = null;
  @JsonIgnore
  private boolean accessKeySet = false;

  @JsonProperty("server")
  private String server = null;
  @JsonIgnore
  private boolean serverSet = false;

  @JsonProperty("host")
  private String host = null;
  @JsonIgnore
  private boolean hostSet = false;

  @JsonProperty("port")
  private Integer port = null;
  @JsonIgnore
  private boolean portSet = false;

  /**
   * Marks the issuer as set before storing it, so even issuer(null) leaves isIssuerSet true.
   * Returns this object for chaining.
   */
  public ActivationInfo issuer(Issuer.IssuerEnum issuer) {
    this.issuerSet = true;
    this.issuer = issuer;
    return this;
  }

  @Schema(required = true, description = "")
 @JsonProperty("issuer")  public Issuer.IssuerEnum getIssuer() {
    return issuer;
  }
  /**
   * JsonIgnore keeps this flag out of JSON, even though its name has the form of a boolean getter.
   */
  @JsonIgnore
  public boolean isIssuerSet() {
      return issuerSet;
  }
  /**
   * Like the fluent method, this marks the flag even when the value is null.
   */
  public void setIssuer(Issuer.IssuerEnum issuer) {
    this.issuerSet = true;
    this.issuer = issuer;
  }

  public ActivationInfo accessKey(String accessKey) {
    this.accessKeySet = true;
    this.accessKey = accessKey;
    return this;
  }

  @Schema(description = "")
 @JsonProperty("accessKey")  public String getAccessKey() {
    return accessKey;
  }
  @JsonIgnore
  public boolean isAccessKeySet() {
      return accessKeySet;
  }
  public void setAccessKey(String accessKey) {
    this.accessKeySet = true;
    this.accessKey = accessKey;
  }

  public ActivationInfo server(String server) {
    this.serverSet = true;
    this.server = server;
    return this;
  }

  @Schema(description = "")
 @JsonProperty("server")  public String getServer() {
    return server;
  }
  @JsonIgnore
  public boolean isServerSet() {
      return serverSet;
  }
  public void setServer(String server) {
    this.serverSet = true;
    this.server = server;
  }

  public ActivationInfo host(String host) {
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

  public ActivationInfo port(Integer port) {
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
    // Objects.equals lets both sides hold null for a property. The set flags are skipped, so an
    // object on which only port(null) was called equals a fresh one.
    ActivationInfo activationInfo = (ActivationInfo) o;
    return Objects.equals(this.issuer, activationInfo.issuer) &&
        Objects.equals(this.accessKey, activationInfo.accessKey) &&
        Objects.equals(this.server, activationInfo.server) &&
        Objects.equals(this.host, activationInfo.host) &&
        Objects.equals(this.port, activationInfo.port);
  }

  @Override
  public int hashCode() {
    // Hashes the same five values as equals, so equal objects get equal hashes.
    return Objects.hash(issuer, accessKey, server, host, port);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class ActivationInfo {\n");

    // Each value goes through toIndentedString, so a nested value that spans several lines lines
    // up under its field.
    sb.append("    issuer: ").append(toIndentedString(issuer)).append("\n");
    sb.append("    accessKey: ").append(toIndentedString(accessKey)).append("\n");
    sb.append("    server: ").append(toIndentedString(server)).append("\n");
    sb.append("    host: ").append(toIndentedString(host)).append("\n");
    sb.append("    port: ").append(toIndentedString(port)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    // Null prints as the text null instead of failing on toString.
    if (o == null) {
      return "null";
    }
    // For example, a value that prints as a, newline, b comes out as a, newline, four spaces, b.
    return o.toString().replace("\n", "\n    ");
  }

}
