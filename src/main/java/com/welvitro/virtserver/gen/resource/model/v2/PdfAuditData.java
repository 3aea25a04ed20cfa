/*
 * Pairs one CommonPdfData header with the list of AuditDetail rows for the audit report; both
 * start null and are stored as passed.
 */
package com.welvitro.virtserver.gen.resource.model.v2;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Data for the audit report PDF: the header and the audited actions.
 */
public class PdfAuditData {
  @JsonProperty("data")
  private CommonPdfData data = null;

  @JsonProperty("actions")
  private List<AuditDetail> actions = null;

  public PdfAuditData data(CommonPdfData data) {
    this.data = data;
    return this;
  }

  public CommonPdfData getData() {
    return data;
  }

  public void setData(CommonPdfData data) {
    this.data = data;
  }

  /**
   * The list is kept by reference, not copied, so rows added to it later also appear here.
   */
  public PdfAuditData actions(List<AuditDetail> actions) {
    this.actions = actions;
    return this;
  }

  public List<AuditDetail> getActions() {
    return actions;
  }

  public void setActions(List<AuditDetail> actions) {
    this.actions = actions;
  }
}
