/*
 * Wraps a licence activation request as an optional java.io.File plus a nested object carrying the
 * contact details. Each value has a JSON-ignored flag, which both the fluent method and the setter
 * raise and nothing clears. Jackson writes only the non-null values, and equals, hashCode and
 * toString use the two values without their flags.
 */
package com.welvitro.virtserver.gen.resource.published.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.File;
import java.util.Objects;

import javax.validation.Valid;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class LicenseActivationInfo {

  @JsonProperty("file")
  private File file = null;
  @JsonIgnore
  private boolean fileSet = false;

  @JsonProperty("activationInfo")
  private LicenseActivationInfoActivationInfo activationInfo = null;
  @JsonIgnore
  private boolean activationInfoSet = false;

  public LicenseActivationInfo file(File file) {
    this.fileSet = true;
    this.file = file;
    return this;
  }

  @Schema(description = "")
  @Valid
 @JsonProperty("file")  public File getFile() {
    return file;
  }
  @JsonIgnore
  public boolean isFileSet() {
      return fileSet;
  }
  public void setFile(File file) {
    this.fileSet = true;
    this.file = file;
  }

  public LicenseActivationInfo activationInfo(LicenseActivationInfoActivationInfo activationInfo) {
    this.activationInfoSet = true;
    this.activationInfo = activationInfo;
    return this;
  }

  @Schema(description = "")
  @Valid
 @JsonProperty("activationInfo")  public LicenseActivationInfoActivationInfo getActivationInfo() {
    return activationInfo;
  }
  @JsonIgnore
  public boolean isActivationInfoSet() {
      return activationInfoSet;
  }
  public void setActivationInfo(LicenseActivationInfoActivationInfo activationInfo) {
    this.activationInfoSet = true;
    this.activationInfo = activationInfo;
  }

  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    LicenseActivationInfo licenseActivationInfo = (LicenseActivationInfo) o;
    // File.equals compares abstract path names, not file contents, so two File objects naming the
    // same path are equal even if the file on disk has changed.
    return Objects.equals(this.file, licenseActivationInfo.file) &&
        Objects.equals(this.activationInfo, licenseActivationInfo.activationInfo);
  }

  @Override
  public int hashCode() {
    return Objects.hash(file, activationInfo);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class LicenseActivationInfo {\n");

    sb.append("    file: ").append(toIndentedString(file)).append("\n");
    sb.append("    activationInfo: ").append(toIndentedString(activationInfo)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    // Null prints as the word null; any other value has each newline followed by four spaces, so
    // nested lines indent under their key.
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }

}
