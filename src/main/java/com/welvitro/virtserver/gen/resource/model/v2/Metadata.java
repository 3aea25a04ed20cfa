/*
 * Models a deployment's port and auto-start flag with value equality, a readable toString and
 * swagger schema text on the getters; the v1 Metadata reuses it unchanged by extension.
 */
package com.welvitro.virtserver.gen.resource.model.v2;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * The changeable settings of a deployment. A null property means "leave as is" and is left out
 * of JSON.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class Metadata {

  @JsonProperty("port")
  private Integer port = null;

  @JsonProperty("autoStart")
  private Boolean autoStart = null;

  public Metadata port(Integer port) {
    this.port = port;
    return this;
  }

  @Schema(description = "The port the virtual service listens on")
  @JsonProperty("port")
  public Integer getPort() {
    return port;
  }

  public void setPort(Integer port) {
    this.port = port;
  }

  public Metadata autoStart(Boolean autoStart) {
    this.autoStart = autoStart;
    return this;
  }

  @Schema(description = "Whether the virtual service starts with the server")
  @JsonProperty("autoStart")
  public Boolean getAutoStart() {
    return autoStart;
  }

  public void setAutoStart(Boolean autoStart) {
    this.autoStart = autoStart;
  }

  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    // getClass() rather than instanceof means a v1 Metadata is never equal to a v2 Metadata with
    // the same port and flag.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Metadata metadata = (Metadata) o;
    return Objects.equals(this.port, metadata.port) &&
        Objects.equals(this.autoStart, metadata.autoStart);
  }

  @Override
  public int hashCode() {
    // Matches equals; two empty instances both hash to 961, as Objects.hash(null, null) does.
    return Objects.hash(port, autoStart);
  }

  @Override
  public String toString() {
    // Port 8080 with autoStart true prints "class Metadata {", "    port: 8080", "    autoStart:
    // true" and "}" on four lines; unset fields print null.
    return "class Metadata {\n    port: " + port + "\n    autoStart: " + autoStart + "\n}";
  }
}
