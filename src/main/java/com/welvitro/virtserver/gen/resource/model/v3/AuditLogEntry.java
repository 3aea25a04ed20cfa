/*
 * Models a v3 audit log row with nine nullable properties, read and written by Jackson under the
 * @JsonProperty names. result is restricted to the nested two-value enum, while action and
 * description stay free text. Every property has a getter, a setter and a chaining method
 * returning this.
 */
package com.welvitro.virtserver.gen.resource.model.v3;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

/**
 * One audit log row: what was done, by whom, from where, on which deployment and with what result.
 */
public class AuditLogEntry {
  @JsonProperty("description")
  private String description = null;

  /**
   * Stored as the caller's Date object; no copy is taken.
   */
  @JsonProperty("dateTime")
  private Date dateTime = null;

  @JsonProperty("clientHost")
  private String clientHost = null;

  @JsonProperty("userName")
  private String userName = null;

  /**
   * Boxed Long, so it stays null until set instead of defaulting to 0.
   */
  @JsonProperty("deploymentId")
  private Long deploymentId = null;

  @JsonProperty("extraInformation")
  private String extraInformation = null;

  @JsonProperty("action")
  private String action = null;

  /**
   * Jackson writes the enum by its constant name; with default settings, reading any string other
   * than "SUCCESS" or "FAILURE" fails deserialization.
   */
  @JsonProperty("result")
  private ResultEnum result = null;

  @JsonProperty("auditLogId")
  private Long auditLogId = null;

  /**
   * Adding a constant here widens the set of result strings Jackson accepts and writes.
   */
  public enum ResultEnum {
    SUCCESS, FAILURE
  }

  public AuditLogEntry description(String description) {
    this.description = description;
    return this;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public AuditLogEntry dateTime(Date dateTime) {
    this.dateTime = dateTime;
    return this;
  }

  public Date getDateTime() {
    return dateTime;
  }

  public void setDateTime(Date dateTime) {
    this.dateTime = dateTime;
  }

  public AuditLogEntry clientHost(String clientHost) {
    this.clientHost = clientHost;
    return this;
  }

  public String getClientHost() {
    return clientHost;
  }

  public void setClientHost(String clientHost) {
    this.clientHost = clientHost;
  }

  public AuditLogEntry userName(String userName) {
    this.userName = userName;
    return this;
  }

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public AuditLogEntry deploymentId(Long deploymentId) {
    this.deploymentId = deploymentId;
    return this;
  }

  public Long getDeploymentId() {
    return deploymentId;
  }

  public void setDeploymentId(Long deploymentId) {
    this.deploymentId = deploymentId;
  }

  public AuditLogEntry extraInformation(String extraInformation) {
    this.extraInformation = extraInformation;
    return this;
  }

  public String getExtraInformation() {
    return extraInformation;
  }

  public void setExtraInformation(String extraInformation) {
    this.extraInformation = extraInformation;
  }

  public AuditLogEntry action(String action) {
    this.action = action;
    return this;
  }

  public String getAction() {
    return action;
  }

  public void setAction(String action) {
    this.action = action;
  }

  /**
   * Takes the enum itself, so a caller holding a string needs ResultEnum.valueOf, which throws
   * IllegalArgumentException for a name it doesn't know.
   */
  public AuditLogEntry result(ResultEnum result) {
    this.result = result;
    return this;
  }

  public ResultEnum getResult() {
    return result;
  }

  public void setResult(ResultEnum result) {
    this.result = result;
  }

  /**
   * Chaining form, e.g. new AuditLogEntry().action(a).result(ResultEnum.SUCCESS).auditLogId(42L).
   */
  public AuditLogEntry auditLogId(Long auditLogId) {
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
