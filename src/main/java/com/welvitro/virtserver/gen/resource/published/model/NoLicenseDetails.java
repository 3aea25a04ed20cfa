/*
 * Reports that no license is installed, as one of the LicenseDetails kinds, with an issuer code
 * and a grace period end time kept as a plain string. Its own issuer enum has the single constant
 * NO_LICENSE, so reading any other code, such as SLM, leaves the issuer null. Each property pairs
 * a value with a JSON-ignored flag raised by its setter or chainable method, and null values are
 * left out of JSON. Equality and hash use the two values only.
 */
package com.welvitro.virtserver.gen.resource.published.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

@Schema(description = "No license is installed.")
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class NoLicenseDetails implements LicenseDetails {

  /**
   * Separate from Issuer.IssuerEnum, so the two types are not interchangeable even for the shared
   * NO_LICENSE code.
   */
  public enum IssuerEnum {
    NO_LICENSE("NO_LICENSE");

      private String value;

      IssuerEnum(String v) {
          value = v;
      }

      @Override
      @JsonValue
      public String toString() {
          return String.valueOf(value);
      }

      /**
       * Returns null for any text other than the exact string NO_LICENSE, and for null.
       */
      @JsonCreator
      public static IssuerEnum fromValue(String v) {
          for (IssuerEnum b : IssuerEnum.values()) {
              if (String.valueOf(b.value).equals(v)) {
                  return b;
              }
          }
          return null;
      }
  }

  @JsonProperty("issuer")
  private IssuerEnum issuer = null;
  @JsonIgnore
  private boolean issuerSet = false;

  /**
   * Stored as text with no parsing, so any string the body contains is accepted unchanged.
   */
  @JsonProperty("gracePeriodEndDateTime")
  private String gracePeriodEndDateTime = null;
  @JsonIgnore
  private boolean gracePeriodEndDateTimeSet = false;

  public NoLicenseDetails issuer(IssuerEnum issuer) {
    this.issuerSet = true;
    this.issuer = issuer;
    return this;
  }

  @Schema(description = "")
 @JsonProperty("issuer")  public IssuerEnum getIssuer() {
    return issuer;
  }
  @JsonIgnore
  public boolean isIssuerSet() {
      return issuerSet;
  }
  public void setIssuer(IssuerEnum issuer) {
    this.issuerSet = true;
    this.issuer = issuer;
  }

  /**
   * Marks the grace period as set even for null, then returns this object for chaining.
   */
  public NoLicenseDetails gracePeriodEndDateTime(String gracePeriodEndDateTime) {
    this.gracePeriodEndDateTimeSet = true;
    this.gracePeriodEndDateTime = gracePeriodEndDateTime;
    return this;
  }

  @Schema(description = "")
 @JsonProperty("gracePeriodEndDateTime")  public String getGracePeriodEndDateTime() {
    return gracePeriodEndDateTime;
  }
  @JsonIgnore
  public boolean isGracePeriodEndDateTimeSet() {
      return gracePeriodEndDateTimeSet;
  }
  public void setGracePeriodEndDateTime(String gracePeriodEndDateTime) {
    this.gracePeriodEndDateTimeSet = true;
    this.gracePeriodEndDateTime = gracePeriodEndDateTime;
  }

  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    // The set flags play no part, so equality depends only on the issuer and grace period values.
    NoLicenseDetails noLicenseDetails = (NoLicenseDetails) o;
    return Objects.equals(this.issuer, noLicenseDetails.issuer) &&
        Objects.equals(this.gracePeriodEndDateTime, noLicenseDetails.gracePeriodEndDateTime);
  }

  @Override
  public int hashCode() {
    return Objects.hash(issuer, gracePeriodEndDateTime);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class NoLicenseDetails {\n");

    sb.append("    issuer: ").append(toIndentedString(issuer)).append("\n");
    // If the value spans several lines, toIndentedString indents every line after the first.
    sb.append("    gracePeriodEndDateTime: ").append(toIndentedString(gracePeriodEndDateTime)).append("\n");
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
    return o.toString().replace("\n", "\n    ");
  }

}
