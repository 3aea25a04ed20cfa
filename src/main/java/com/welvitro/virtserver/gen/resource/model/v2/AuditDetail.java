/*
 * Holds one audit row as six nullable properties that Jackson reads and writes under the names
 * given in @JsonProperty. Each property has a getter, a setter and a fluent method returning this,
 * so a row can be built in one expression; PdfAuditData holds a list of these.
 */
package com.welvitro.virtserver.gen.resource.model.v2;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

/**
 * One audited action row of the audit report.
 */
public class AuditDetail {
  @JsonProperty("action")
  private String action = null;

  /**
   * The Date is stored as passed, not copied, so a caller that later changes that Date object
   * changes this row too.
   */
  @JsonProperty("date")
  private Date date = null;

  @JsonProperty("user")
  private String user = null;

  @JsonProperty("clientHost")
  private String clientHost = null;

  /**
   * result is free text here, unlike the two-value enum of the v3 AuditLogEntry.
   */
  @JsonProperty("result")
  private String result = null;

  @JsonProperty("extraInformation")
  private String extraInformation = null;

  /**
   * Returns this for chaining, e.g. new AuditDetail().action(a).user(u).result(r) sets three
   * fields in one expression.
   */
  public AuditDetail action(String action) {
    this.action = action;
    return this;
  }

  public String getAction() {
    return action;
  }

  public void setAction(String action) {
    this.action = action;
  }

  public AuditDetail date(Date date) {
    this.date = date;
    return this;
  }

  public Date getDate() {
    return date;
  }

  public void setDate(Date date) {
    this.date = date;
  }

  public AuditDetail user(String user) {
    this.user = user;
    return this;
  }

  public String getUser() {
    return user;
  }

  public void setUser(String user) {
    this.user = user;
  }

  public AuditDetail clientHost(String clientHost) {
    this.clientHost = clientHost;
    return this;
  }

  public String getClientHost() {
    return clientHost;
  }

  public void setClientHost(String clientHost) {
    this.clientHost = clientHost;
  }

  public AuditDetail result(String result) {
    this.result = result;
    return this;
  }

  public String getResult() {
    return result;
  }

  public void setResult(String result) {
    this.result = result;
  }

  public AuditDetail extraInformation(String extraInformation) {
    this.extraInformation = extraInformation;
    return this;
  }

  public String getExtraInformation() {
    return extraInformation;
  }

  public void setExtraInformation(String extraInformation) {
    this.extraInformation = extraInformation;
  }
}
