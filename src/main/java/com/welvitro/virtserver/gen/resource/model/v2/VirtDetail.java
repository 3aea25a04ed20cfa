/*
 * Describes one virtual service row of the summary report: name, port, modifier, last update time,
 * status and path, all nullable. Each has a getter, a setter and a chaining method returning this,
 * so rows can be built inline before being added to PdfSummaryData.
 */
package com.welvitro.virtserver.gen.resource.model.v2;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

/**
 * One virtual service row of the summary report.
 */
public class VirtDetail {
  @JsonProperty("virtName")
  private String virtName = null;

  /**
   * Boxed Integer with no range check; any int, including 0 or a negative, is stored.
   */
  @JsonProperty("port")
  private Integer port = null;

  @JsonProperty("modifiedBy")
  private String modifiedBy = null;

  @JsonProperty("lastUpdated")
  private Date lastUpdated = null;

  /**
   * Plain text with no fixed set of values, unlike an enum field.
   */
  @JsonProperty("status")
  private String status = null;

  @JsonProperty("path")
  private String path = null;

  /**
   * Returns this, e.g. new VirtDetail().virtName(n).port(8080).status(s) builds a row in one
   * expression.
   */
  public VirtDetail virtName(String virtName) {
    this.virtName = virtName;
    return this;
  }

  public String getVirtName() {
    return virtName;
  }

  public void setVirtName(String virtName) {
    this.virtName = virtName;
  }

  public VirtDetail port(Integer port) {
    this.port = port;
    return this;
  }

  public Integer getPort() {
    return port;
  }

  public void setPort(Integer port) {
    this.port = port;
  }

  public VirtDetail modifiedBy(String modifiedBy) {
    this.modifiedBy = modifiedBy;
    return this;
  }

  public String getModifiedBy() {
    return modifiedBy;
  }

  public void setModifiedBy(String modifiedBy) {
    this.modifiedBy = modifiedBy;
  }

  /**
   * Keeps the Date object passed in without copying it.
   */
  public VirtDetail lastUpdated(Date lastUpdated) {
    this.lastUpdated = lastUpdated;
    return this;
  }

  public Date getLastUpdated() {
    return lastUpdated;
  }

  public void setLastUpdated(Date lastUpdated) {
    this.lastUpdated = lastUpdated;
  }

  public VirtDetail status(String status) {
    this.status = status;
    return this;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public VirtDetail path(String path) {
    this.path = path;
    return this;
  }

  public String getPath() {
    return path;
  }

  public void setPath(String path) {
    this.path = path;
  }
}
