/*
 * Holds the header values shared by the PDF reports: a title, a generation Date, an item name and
 * address, a user name, three virtual-service counts and two item counts. PdfAuditData and
 * PdfSummaryData each embed one next to their rows. Every property is nullable and has a getter, a
 * setter and a chaining method returning this; no method checks or relates the values.
 */
package com.welvitro.virtserver.gen.resource.model.v2;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

/**
 * Header data shared by every PDF report.
 */
public class CommonPdfData {
  @JsonProperty("reportTitle")
  private String reportTitle = null;

  /**
   * Stored as the same Date object passed in; changing that object afterwards changes the header.
   */
  @JsonProperty("generationDate")
  private Date generationDate = null;

  @JsonProperty("itemName")
  private String itemName = null;

  @JsonProperty("itemAddress")
  private String itemAddress = null;

  @JsonProperty("userName")
  private String userName = null;

  /**
   * runningVirts, virtsAllowedToRun and totalVirts are independent Integers; nothing here keeps
   * running at or below allowed, e.g. 7 running with 5 allowed is stored unchanged.
   */
  @JsonProperty("runningVirts")
  private Integer runningVirts = null;

  @JsonProperty("virtsAllowedToRun")
  private Integer virtsAllowedToRun = null;

  @JsonProperty("totalVirts")
  private Integer totalVirts = null;

  /**
   * reportItemCount and totalItemCount are also unrelated by code: a report listing 20 of 350
   * items sets 20 and 350, and a pair like 400 and 350 is accepted just the same.
   */
  @JsonProperty("reportItemCount")
  private Integer reportItemCount = null;

  @JsonProperty("totalItemCount")
  private Integer totalItemCount = null;

  /**
   * Returns this, so a header can be built as new
   * CommonPdfData().reportTitle(t).generationDate(d).userName(u) in one expression.
   */
  public CommonPdfData reportTitle(String reportTitle) {
    this.reportTitle = reportTitle;
    return this;
  }

  public String getReportTitle() {
    return reportTitle;
  }

  public void setReportTitle(String reportTitle) {
    this.reportTitle = reportTitle;
  }

  public CommonPdfData generationDate(Date generationDate) {
    this.generationDate = generationDate;
    return this;
  }

  public Date getGenerationDate() {
    return generationDate;
  }

  public void setGenerationDate(Date generationDate) {
    this.generationDate = generationDate;
  }

  public CommonPdfData itemName(String itemName) {
    this.itemName = itemName;
    return this;
  }

  public String getItemName() {
    return itemName;
  }

  public void setItemName(String itemName) {
    this.itemName = itemName;
  }

  public CommonPdfData itemAddress(String itemAddress) {
    this.itemAddress = itemAddress;
    return this;
  }

  public String getItemAddress() {
    return itemAddress;
  }

  public void setItemAddress(String itemAddress) {
    this.itemAddress = itemAddress;
  }

  public CommonPdfData userName(String userName) {
    this.userName = userName;
    return this;
  }

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  /**
   * Boxed Integer: passing null clears the count, and a later getRunningVirts() result would then
   * throw if unboxed to int.
   */
  public CommonPdfData runningVirts(Integer runningVirts) {
    this.runningVirts = runningVirts;
    return this;
  }

  public Integer getRunningVirts() {
    return runningVirts;
  }

  public void setRunningVirts(Integer runningVirts) {
    this.runningVirts = runningVirts;
  }

  public CommonPdfData virtsAllowedToRun(Integer virtsAllowedToRun) {
    this.virtsAllowedToRun = virtsAllowedToRun;
    return this;
  }

  public Integer getVirtsAllowedToRun() {
    return virtsAllowedToRun;
  }

  public void setVirtsAllowedToRun(Integer virtsAllowedToRun) {
    this.virtsAllowedToRun = virtsAllowedToRun;
  }

  public CommonPdfData totalVirts(Integer totalVirts) {
    this.totalVirts = totalVirts;
    return this;
  }

  public Integer getTotalVirts() {
    return totalVirts;
  }

  public void setTotalVirts(Integer totalVirts) {
    this.totalVirts = totalVirts;
  }

  public CommonPdfData reportItemCount(Integer reportItemCount) {
    this.reportItemCount = reportItemCount;
    return this;
  }

  public Integer getReportItemCount() {
    return reportItemCount;
  }

  public void setReportItemCount(Integer reportItemCount) {
    this.reportItemCount = reportItemCount;
  }

  public CommonPdfData totalItemCount(Integer totalItemCount) {
    this.totalItemCount = totalItemCount;
    return this;
  }

  public Integer getTotalItemCount() {
    return totalItemCount;
  }

  public void setTotalItemCount(Integer totalItemCount) {
    this.totalItemCount = totalItemCount;
  }
}
