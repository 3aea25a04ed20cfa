/*
 * Holds the details of an installed licence as a JSON-bound bean with fourteen nullable
 * properties. Each property is paired with a JSON-ignored boolean flag that records whether it was
 * ever assigned. Values enter through a fluent method that returns the instance for chaining, or
 * through a plain setter. Both routes raise the flag, and nothing lowers it again. Jackson reads
 * the annotated getters for output, while equals, hashCode and toString work from the fourteen
 * values alone and ignore every flag.
 */
package com.welvitro.virtserver.gen.resource.published.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;
import java.util.Objects;

import javax.validation.Valid;

/**
 * NON_NULL inclusion drops every null property from the JSON output, so a field set to null and a
 * field never touched serialize the same way; only the isXxxSet methods can tell them apart.
 */
@Schema(description = "Details of the licence installed.")
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class JProdLicenseDetails implements LicenseDetails {

  /**
   * Kept as a plain String, unlike startDate and expireDate, so Jackson passes its text through
   * unchanged with no date parsing or formatting.
   */
  @JsonProperty("gracePeriodEndDateTime")
  private String gracePeriodEndDateTime = null;
  @JsonIgnore
  private boolean gracePeriodEndDateTimeSet = false;

  /**
   * Closed set with a single constant; Jackson writes a constant as its value string through
   * toString and reads it back through fromValue.
   */
  public enum IssuerEnum {
    JPROD("JPROD");

      private String value;

      IssuerEnum(String v) {
          value = v;
      }

      @Override
      @JsonValue
      public String toString() {
          // Marked @JsonValue, so this text is exactly what appears on the wire for the issuer
          // key, and changing it changes the JSON clients receive.
          return String.valueOf(value);
      }

      /**
       * Scans the constants in declaration order with case-sensitive String.equals, so "JPROD"
       * matches but "jprod" does not; a null or unknown input falls through to null rather than an
       * exception, which leaves issuer null after Jackson reads such JSON.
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

  @JsonProperty("licensedModule")
  private String licensedModule = null;
  @JsonIgnore
  private boolean licensedModuleSet = false;

  @JsonProperty("userName")
  private String userName = null;
  @JsonIgnore
  private boolean userNameSet = false;

  @JsonProperty("organization")
  private String organization = null;
  @JsonIgnore
  private boolean organizationSet = false;

  /**
   * Stores the Date reference passed in, and the getter returns that same mutable object, so a
   * caller that changes it also changes this bean's equals and hashCode results.
   */
  @JsonProperty("startDate")
  private Date startDate = null;
  @JsonIgnore
  private boolean startDateSet = false;

  @JsonProperty("expireDate")
  private Date expireDate = null;
  @JsonIgnore
  private boolean expireDateSet = false;

  @JsonProperty("licenseId")
  private String licenseId = null;
  @JsonIgnore
  private boolean licenseIdSet = false;

  /**
   * Boolean wrappers rather than primitives, so each of these properties can be true, false or
   * null, and a null is simply left out of the JSON.
   */
  @JsonProperty("professional")
  private Boolean professional = null;
  @JsonIgnore
  private boolean professionalSet = false;

  @JsonProperty("fixed")
  private Boolean fixed = null;
  @JsonIgnore
  private boolean fixedSet = false;

  @JsonProperty("expired")
  private Boolean expired = null;
  @JsonIgnore
  private boolean expiredSet = false;

  @JsonProperty("trial")
  private Boolean trial = null;
  @JsonIgnore
  private boolean trialSet = false;

  /**
   * Integer wrapper so the count can be absent; null is omitted from output rather than written as
   * 0.
   */
  @JsonProperty("maxVirts")
  private Integer maxVirts = null;
  @JsonIgnore
  private boolean maxVirtsSet = false;

  @JsonProperty("active")
  private Boolean active = null;
  @JsonIgnore
  private boolean activeSet = false;

  /**
   * Raises the flag before storing and returns this, so setters can be chained, as in new
   * JProdLicenseDetails().issuer(IssuerEnum.JPROD).maxVirts(5).
   */
  public JProdLicenseDetails gracePeriodEndDateTime(String gracePeriodEndDateTime) {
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
  /**
   * When Jackson fills the object through its setters, a key present in the JSON raises the flag,
   * even if its value is null, while a missing key leaves the flag false.
   */
  public void setGracePeriodEndDateTime(String gracePeriodEndDateTime) {
    this.gracePeriodEndDateTimeSet = true;
    this.gracePeriodEndDateTime = gracePeriodEndDateTime;
  }

  public JProdLicenseDetails issuer(IssuerEnum issuer) {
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

  public JProdLicenseDetails licensedModule(String licensedModule) {
    this.licensedModuleSet = true;
    this.licensedModule = licensedModule;
    return this;
  }

  @Schema(description = "Which product is being licensed, will always be VirtServer for this application.")
 @JsonProperty("licensedModule")  public String getLicensedModule() {
    return licensedModule;
  }
  @JsonIgnore
  public boolean isLicensedModuleSet() {
      return licensedModuleSet;
  }
  public void setLicensedModule(String licensedModule) {
    this.licensedModuleSet = true;
    this.licensedModule = licensedModule;
  }

  public JProdLicenseDetails userName(String userName) {
    this.userNameSet = true;
    this.userName = userName;
    return this;
  }

  @Schema(description = "Full name of the contact person the license was issued for. Should not be confused with a login user name. ")
 @JsonProperty("userName")  public String getUserName() {
    return userName;
  }
  @JsonIgnore
  public boolean isUserNameSet() {
      return userNameSet;
  }
  public void setUserName(String userName) {
    this.userNameSet = true;
    this.userName = userName;
  }

  public JProdLicenseDetails organization(String organization) {
    this.organizationSet = true;
    this.organization = organization;
    return this;
  }

  @Schema(description = "Which company the license was issued for.")
 @JsonProperty("organization")  public String getOrganization() {
    return organization;
  }
  @JsonIgnore
  public boolean isOrganizationSet() {
      return organizationSet;
  }
  public void setOrganization(String organization) {
    this.organizationSet = true;
    this.organization = organization;
  }

  public JProdLicenseDetails startDate(Date startDate) {
    this.startDateSet = true;
    this.startDate = startDate;
    return this;
  }

  @Schema(description = "The timestamp of activation.")
  @Valid
 @JsonProperty("startDate")  public Date getStartDate() {
    return startDate;
  }
  @JsonIgnore
  public boolean isStartDateSet() {
      return startDateSet;
  }
  public void setStartDate(Date startDate) {
    this.startDateSet = true;
    this.startDate = startDate;
  }

  public JProdLicenseDetails expireDate(Date expireDate) {
    this.expireDateSet = true;
    this.expireDate = expireDate;
    return this;
  }

  @Schema(description = "The timestamp of expiration.")
  @Valid
 @JsonProperty("expireDate")  public Date getExpireDate() {
    return expireDate;
  }
  @JsonIgnore
  public boolean isExpireDateSet() {
      return expireDateSet;
  }
  public void setExpireDate(Date expireDate) {
    this.expireDateSet = true;
    this.expireDate = expireDate;
  }

  public JProdLicenseDetails licenseId(String licenseId) {
    this.licenseIdSet = true;
    this.licenseId = licenseId;
    return this;
  }

  @Schema(example = "[2022-03-28 00:00:00] VISEM-1Y-SBN-FL - b76ec65d-be35-4437-8213-5e60ec8dee98", description = "An id identifying a license so that it can be managed in Protection License Server or in the fixed license server. ")
 @JsonProperty("licenseId")  public String getLicenseId() {
    return licenseId;
  }
  @JsonIgnore
  public boolean isLicenseIdSet() {
      return licenseIdSet;
  }
  public void setLicenseId(String licenseId) {
    this.licenseIdSet = true;
    this.licenseId = licenseId;
  }

  public JProdLicenseDetails professional(Boolean professional) {
    this.professionalSet = true;
    this.professional = professional;
    return this;
  }

  @Schema(description = "Whether or not the license is a professional license. All VirtServer licenses are professional licenses. ")
 @JsonProperty("professional")  public Boolean isProfessional() {
    return professional;
  }
  @JsonIgnore
  public boolean isProfessionalSet() {
      return professionalSet;
  }
  public void setProfessional(Boolean professional) {
    this.professionalSet = true;
    this.professional = professional;
  }

  public JProdLicenseDetails fixed(Boolean fixed) {
    this.fixedSet = true;
    this.fixed = fixed;
    return this;
  }

  @Schema(description = "A fixed license is a file that can only be activated for one machine once. A floating license is managed by Protection License Server and can be activated and deactivated multiple times for different hosts. ")
 @JsonProperty("fixed")  public Boolean isFixed() {
    return fixed;
  }
  @JsonIgnore
  public boolean isFixedSet() {
      return fixedSet;
  }
  public void setFixed(Boolean fixed) {
    this.fixedSet = true;
    this.fixed = fixed;
  }

  public JProdLicenseDetails expired(Boolean expired) {
    this.expiredSet = true;
    this.expired = expired;
    return this;
  }

  @Schema(description = "Whether or not the license has passed its expiry date. If false the license is not valid anymore. ")
 @JsonProperty("expired")  public Boolean isExpired() {
    return expired;
  }
  @JsonIgnore
  public boolean isExpiredSet() {
      return expiredSet;
  }
  public void setExpired(Boolean expired) {
    this.expiredSet = true;
    this.expired = expired;
  }

  public JProdLicenseDetails trial(Boolean trial) {
    this.trialSet = true;
    this.trial = trial;
    return this;
  }

  @Schema(description = "Whether or not the license is a trial license. A trial license is generally more lenient but valid for a shorter time period. ")
 @JsonProperty("trial")  public Boolean isTrial() {
    return trial;
  }
  @JsonIgnore
  public boolean isTrialSet() {
      return trialSet;
  }
  public void setTrial(Boolean trial) {
    this.trialSet = true;
    this.trial = trial;
  }

  public JProdLicenseDetails maxVirts(Integer maxVirts) {
    this.maxVirtsSet = true;
    this.maxVirts = maxVirts;
    return this;
  }

  @Schema(description = "How many virts are allowed to be running simultaneously.")
 @JsonProperty("maxVirts")  public Integer getMaxVirts() {
    return maxVirts;
  }
  @JsonIgnore
  public boolean isMaxVirtsSet() {
      return maxVirtsSet;
  }
  public void setMaxVirts(Integer maxVirts) {
    this.maxVirtsSet = true;
    this.maxVirts = maxVirts;
  }

  public JProdLicenseDetails active(Boolean active) {
    this.activeSet = true;
    this.active = active;
    return this;
  }

  @Schema(description = "Whether or not the license is active.")
 @JsonProperty("active")  public Boolean isActive() {
    return active;
  }
  @JsonIgnore
  public boolean isActiveSet() {
      return activeSet;
  }
  public void setActive(Boolean active) {
    this.activeSet = true;
    this.active = active;
  }

  /**
   * Compares the fourteen values with Objects.equals, which treats two nulls as equal; the Set
   * flags are not compared, so a never-assigned field equals one explicitly set to null.
   */
  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    // Uses getClass rather than instanceof, so no subclass instance is ever equal to a plain
    // instance, which keeps equals symmetric.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    JProdLicenseDetails jProdLicenseDetails = (JProdLicenseDetails) o;
    // Date fields compare by their millisecond time, and the enum field compares by identity.
    return Objects.equals(this.gracePeriodEndDateTime, jProdLicenseDetails.gracePeriodEndDateTime) &&
        Objects.equals(this.issuer, jProdLicenseDetails.issuer) &&
        Objects.equals(this.licensedModule, jProdLicenseDetails.licensedModule) &&
        Objects.equals(this.userName, jProdLicenseDetails.userName) &&
        Objects.equals(this.organization, jProdLicenseDetails.organization) &&
        Objects.equals(this.startDate, jProdLicenseDetails.startDate) &&
        Objects.equals(this.expireDate, jProdLicenseDetails.expireDate) &&
        Objects.equals(this.licenseId, jProdLicenseDetails.licenseId) &&
        Objects.equals(this.professional, jProdLicenseDetails.professional) &&
        Objects.equals(this.fixed, jProdLicenseDetails.fixed) &&
        Objects.equals(this.expired, jProdLicenseDetails.expired) &&
        Objects.equals(this.trial, jProdLicenseDetails.trial) &&
        Objects.equals(this.maxVirts, jProdLicenseDetails.maxVirts) &&
        Objects.equals(this.active, jProdLicenseDetails.active);
  }

  @Override
  public int hashCode() {
    // Hashes the same fourteen values in the same order that equals compares them, so equal
    // objects get equal hash codes; a null value contributes 0 inside Objects.hash.
    return Objects.hash(gracePeriodEndDateTime, issuer, licensedModule, userName, organization, startDate, expireDate, licenseId, professional, fixed, expired, trial, maxVirts, active);
  }

  @Override
  public String toString() {
    // Writes one "name: value" line for each of the fourteen properties, including null ones,
    // unlike the JSON form, which drops nulls.
    StringBuilder sb = new StringBuilder();
    sb.append("class JProdLicenseDetails {\n");

    sb.append("    gracePeriodEndDateTime: ").append(toIndentedString(gracePeriodEndDateTime)).append("\n");
    sb.append("    issuer: ").append(toIndentedString(issuer)).append("\n");
    sb.append("    licensedModule: ").append(toIndentedString(licensedModule)).append("\n");
    sb.append("    userName: ").append(toIndentedString(userName)).append("\n");
    sb.append("    organization: ").append(toIndentedString(organization)).append("\n");
    sb.append("    startDate: ").append(toIndentedString(startDate)).append("\n");
    sb.append("    expireDate: ").append(toIndentedString(expireDate)).append("\n");
    sb.append("    licenseId: ").append(toIndentedString(licenseId)).append("\n");
    sb.append("    professional: ").append(toIndentedString(professional)).append("\n");
    sb.append("    fixed: ").append(toIndentedString(fixed)).append("\n");
    sb.append("    expired: ").append(toIndentedString(expired)).append("\n");
    sb.append("    trial: ").append(toIndentedString(trial)).append("\n");
    sb.append("    maxVirts: ").append(toIndentedString(maxVirts)).append("\n");
    sb.append("    active: ").append(toIndentedString(active)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    // A null value prints as the word null instead of failing on o.toString().
    if (o == null) {
      return "null";
    }
    // For example, "A {\n    b: 1\n}" becomes "A {\n        b: 1\n    }", so a nested object's
    // fields sit one level deeper than the key that holds them.
    return o.toString().replace("\n", "\n    ");
  }

}
