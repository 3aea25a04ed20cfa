/*
 * Wraps a single issuer value chosen from a fixed enum of three codes. The enum writes itself to
 * JSON as its code string and is read back by matching that string exactly; an unknown code yields
 * null rather than an exception. A JSON-ignored flag records whether the issuer was ever assigned.
 */
package com.welvitro.virtserver.gen.resource.published.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class Issuer {

  public enum IssuerEnum {
    JPROD("JPROD"),
    SLM("SLM"),
    NO_LICENSE("NO_LICENSE");

      /**
       * The code string used both for JSON output and for lookup in fromValue.
       */
      private String value;

      IssuerEnum(String v) {
          value = v;
      }

      @Override
      @JsonValue
      public String toString() {
          return String.valueOf(value);
      }

      @JsonCreator
      public static IssuerEnum fromValue(String v) {
          // Compares case-sensitively against each constant in declaration order, so SLM gives
          // SLM, but slm or null gives null.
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
   * Even issuer(null) sets the flag, so isIssuerSet reports that an assignment happened, not that
   * the value is non-null.
   */
  public Issuer issuer(IssuerEnum issuer) {
    this.issuerSet = true;
    this.issuer = issuer;
    return this;
  }

  @Schema(required = true, description = "")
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

  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    // Only the enum value is compared; the flag is ignored.
    Issuer issuer = (Issuer) o;
    return Objects.equals(this.issuer, issuer.issuer);
  }

  @Override
  public int hashCode() {
    return Objects.hash(issuer);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class Issuer {\n");

    sb.append("    issuer: ").append(toIndentedString(issuer)).append("\n");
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
