/*
 * Holds the accessKey and server strings of an SLM activation for JSON, leaving nulls out of the
 * output. The fluent methods and the setters both mark a hidden Set flag, so a caller can tell a
 * property assigned null from one never assigned. equals, hashCode and toString use only the two
 * values.
 */
package com.welvitro.virtserver.gen.resource.published.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class SlmActivationInfo {

  @JsonProperty("accessKey")
  private String accessKey = null;
  /**
   * Starts false and turns true on the first accessKey(...) or setAccessKey call; nothing in this
   * class sets it back.
   */
  @JsonIgnore
  private boolean accessKeySet = false;

  @JsonProperty("server")
  private String server = null;
  @JsonIgnore
  private boolean serverSet = false;

  /**
   * Returns this so calls can chain, as in new SlmActivationInfo().accessKey(k).server(s).
   */
  public SlmActivationInfo accessKey(String accessKey) {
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

  public SlmActivationInfo server(String server) {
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

  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    // The Set flags are not compared, so an object explicitly given nulls equals a fresh one.
    SlmActivationInfo slmActivationInfo = (SlmActivationInfo) o;
    return Objects.equals(this.accessKey, slmActivationInfo.accessKey) &&
        Objects.equals(this.server, slmActivationInfo.server);
  }

  @Override
  public int hashCode() {
    return Objects.hash(accessKey, server);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class SlmActivationInfo {\n");

    sb.append("    accessKey: ").append(toIndentedString(accessKey)).append("\n");
    sb.append("    server: ").append(toIndentedString(server)).append("\n");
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
    // For example, a value "a\nb" prints as "a\n    b", which keeps its second line under the
    // field.
    return o.toString().replace("\n", "\n    ");
  }

}
