/*
 * Carries one audit log row as nine nullable properties mapped by @JsonProperty, each with a
 * getter, a setter and a chaining method that returns this. Time is kept as a raw millisecond
 * count and the deployment as a Long id, so no date conversion happens in this class.
 */
package com.welvitro.virtserver.gen.resource.model.v2;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One audit log row in the v1.2 shape.
 */
public class AuditLog {
  @JsonProperty("type")
  private String type = null;

  @JsonProperty("result")
  private String result = null;

  /**
   * A Long count of milliseconds, stored as given; null means no time was set, and no range check
   * is made, so any value round-trips unchanged.
   */
  @JsonProperty("timeInMillis")
  private Long timeInMillis = null;

  /**
   * The JSON key is exactly "desciption" as written, so only a payload key spelled the same way
   * binds to this field.
   */
  @JsonProperty("desciption")
  private String desciption = null;

  @JsonProperty("clientHost")
  private String clientHost = null;

  @JsonProperty("userID")
  private String userID = null;

  /**
   * Boxed, so it stays null until set and never defaults to 0.
   */
  @JsonProperty("deploymentID")
  private Long deploymentID = null;

  @JsonProperty("extraInformation")
  private String extraInformation = null;

  /**
   * Boxed Long like deploymentID; the class itself never assigns it, so it holds only what a
   * caller or Jackson puts there.
   */
  @JsonProperty("auditLogId")
  private Long auditLogId = null;

  /**
   * Chaining form of setType; returns this, e.g. new
   * AuditLog().type(t).result(r).timeInMillis(ms).
   */
  public AuditLog type(String type) {
    this.type = type;
    return this;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public AuditLog result(String result) {
    this.result = result;
    return this;
  }

  public String getResult() {
    return result;
  }

  public void setResult(String result) {
    this.result = result;
  }

  public AuditLog timeInMillis(Long timeInMillis) {
    this.timeInMillis = timeInMillis;
    return this;
  }

  public Long getTimeInMillis() {
    return timeInMillis;
  }

  public void setTimeInMillis(Long timeInMillis) {
    this.timeInMillis = timeInMillis;
  }

  public AuditLog desciption(String desciption) {
    this.desciption = desciption;
    return this;
  }

  public String getDesciption() {
    return desciption;
  }

  public void setDesciption(String desciption) {
    this.desciption = desciption;
  }

  public AuditLog clientHost(String clientHost) {
    this.clientHost = clientHost;
    return this;
  }

  public String getClientHost() {
    return clientHost;
  }

  public void setClientHost(String clientHost) {
    this.clientHost = clientHost;
  }

  public AuditLog userID(String userID) {
    this.userID = userID;
    return this;
  }

  public String getUserID() {
    return userID;
  }

  public void setUserID(String userID) {
    this.userID = userID;
  }

  public AuditLog deploymentID(Long deploymentID) {
    this.deploymentID = deploymentID;
    return this;
  }

  public Long getDeploymentID() {
    return deploymentID;
  }

  public void setDeploymentID(Long deploymentID) {
    this.deploymentID = deploymentID;
  }

  public AuditLog extraInformation(String extraInformation) {
    this.extraInformation = extraInformation;
    return this;
  }

  public String getExtraInformation() {
    return extraInformation;
  }

  public void setExtraInformation(String extraInformation) {
    this.extraInformation = extraInformation;
  }

  public AuditLog auditLogId(Long auditLogId) {
    this.auditLogId = auditLogId;
    return this;
  }

  public Long getAuditLogId() {
    return auditLogId;
  }

  public void setAuditLogId(Long auditLogId) {
    this.auditLogId = auditLogId;
  }
}
