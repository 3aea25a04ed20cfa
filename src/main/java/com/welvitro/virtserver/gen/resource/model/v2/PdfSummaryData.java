/*
 * Pairs one CommonPdfData header with a list of VirtDetail rows for the summary report, each
 * property settable through a setter or a chaining method.
 */
package com.welvitro.virtserver.gen.resource.model.v2;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Data for the summary report PDF: the header and the virtual services.
 */
public class PdfSummaryData {
  @JsonProperty("data")
  private CommonPdfData data = null;

  @JsonProperty("virts")
  private List<VirtDetail> virts = null;

  public PdfSummaryData data(CommonPdfData data) {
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
   * Stores the caller's list itself, so a null list stays null and later edits to the list show
   * through.
   */
  public PdfSummaryData virts(List<VirtDetail> virts) {
    this.virts = virts;
    return this;
  }

  public List<VirtDetail> getVirts() {
    return virts;
  }

  public void setVirts(List<VirtDetail> virts) {
    this.virts = virts;
  }
}
