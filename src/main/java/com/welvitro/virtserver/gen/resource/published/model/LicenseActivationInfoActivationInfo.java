/*
 * Carries the contact and address details sent with a licence activation, as eleven nullable
 * String properties mapped to JSON keys of the same names. Each property pairs with a JSON-ignored
 * flag, raised by both its fluent method and its setter, so an assigned value, even null, can be
 * told from one never touched. email, firstName and lastName carry @NotNull on their getters,
 * which Bean Validation checks only when validation actually runs, for example by cascade from
 * LicenseActivationInfo; the setters themselves accept null. Null values are omitted from the JSON
 * output, while equals, hashCode and toString cover all eleven values and ignore the flags.
 */
package com.welvitro.virtserver.gen.resource.published.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

import javax.validation.constraints.NotNull;

/**
 * NON_NULL inclusion drops every null property from the output, so an optional field never sent
 * and one set to null serialize identically.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class LicenseActivationInfoActivationInfo {

  /**
   * Every field is a plain String with no format check, so email, zipCode and phone accept any
   * text; the shapes shown in the schema examples are not enforced here.
   */
  @JsonProperty("email")
  private String email = null;
  /**
   * Starts false and becomes true on the first assignment through email(...) or setEmail(...),
   * null included; it is excluded from both JSON and equals.
   */
  @JsonIgnore
  private boolean emailSet = false;

  @JsonProperty("firstName")
  private String firstName = null;
  @JsonIgnore
  private boolean firstNameSet = false;

  @JsonProperty("lastName")
  private String lastName = null;
  @JsonIgnore
  private boolean lastNameSet = false;

  @JsonProperty("title")
  private String title = null;
  @JsonIgnore
  private boolean titleSet = false;

  @JsonProperty("company")
  private String company = null;
  @JsonIgnore
  private boolean companySet = false;

  @JsonProperty("address")
  private String address = null;
  @JsonIgnore
  private boolean addressSet = false;

  @JsonProperty("city")
  private String city = null;
  @JsonIgnore
  private boolean citySet = false;

  @JsonProperty("zipCode")
  private String zipCode = null;
  @JsonIgnore
  private boolean zipCodeSet = false;

  @JsonProperty("state")
  private String state = null;
  @JsonIgnore
  private boolean stateSet = false;

  @JsonProperty("country")
  private String country = null;
  @JsonIgnore
  private boolean countrySet = false;

  @JsonProperty("phone")
  private String phone = null;
  @JsonIgnore
  private boolean phoneSet = false;

  /**
   * Returns this so several fields can be filled in one chained expression, for example new
   * LicenseActivationInfoActivationInfo().email(e).firstName(f).lastName(l).
   */
  public LicenseActivationInfoActivationInfo email(String email) {
    this.emailSet = true;
    this.email = email;
    return this;
  }

  @Schema(example = "foo@bar.com", required = true, description = "")
  @NotNull
 @JsonProperty("email")  public String getEmail() {
    return email;
  }
  @JsonIgnore
  public boolean isEmailSet() {
      return emailSet;
  }
  /**
   * When Jackson reads JSON through this setter, a present email key raises the flag, even with a
   * null value, while an absent key leaves it false.
   */
  public void setEmail(String email) {
    this.emailSet = true;
    this.email = email;
  }

  public LicenseActivationInfoActivationInfo firstName(String firstName) {
    this.firstNameSet = true;
    this.firstName = firstName;
    return this;
  }

  @Schema(example = "Foo", required = true, description = "")
  @NotNull
 @JsonProperty("firstName")  public String getFirstName() {
    return firstName;
  }
  @JsonIgnore
  public boolean isFirstNameSet() {
      return firstNameSet;
  }
  public void setFirstName(String firstName) {
    this.firstNameSet = true;
    this.firstName = firstName;
  }

  public LicenseActivationInfoActivationInfo lastName(String lastName) {
    this.lastNameSet = true;
    this.lastName = lastName;
    return this;
  }

  @Schema(example = "Bar", required = true, description = "")
  @NotNull
 @JsonProperty("lastName")  public String getLastName() {
    return lastName;
  }
  @JsonIgnore
  public boolean isLastNameSet() {
      return lastNameSet;
  }
  public void setLastName(String lastName) {
    this.lastNameSet = true;
    this.lastName = lastName;
  }

  public LicenseActivationInfoActivationInfo title(String title) {
    this.titleSet = true;
    this.title = title;
    return this;
  }

  @Schema(description = "")
 @JsonProperty("title")  public String getTitle() {
    return title;
  }
  @JsonIgnore
  public boolean isTitleSet() {
      return titleSet;
  }
  public void setTitle(String title) {
    this.titleSet = true;
    this.title = title;
  }

  public LicenseActivationInfoActivationInfo company(String company) {
    this.companySet = true;
    this.company = company;
    return this;
  }

  @Schema(example = "My Company", description = "")
 @JsonProperty("company")  public String getCompany() {
    return company;
  }
  @JsonIgnore
  public boolean isCompanySet() {
      return companySet;
  }
  public void setCompany(String company) {
    this.companySet = true;
    this.company = company;
  }

  public LicenseActivationInfoActivationInfo address(String address) {
    this.addressSet = true;
    this.address = address;
    return this;
  }

  @Schema(example = "1 Gold Bolvd", description = "")
 @JsonProperty("address")  public String getAddress() {
    return address;
  }
  @JsonIgnore
  public boolean isAddressSet() {
      return addressSet;
  }
  public void setAddress(String address) {
    this.addressSet = true;
    this.address = address;
  }

  public LicenseActivationInfoActivationInfo city(String city) {
    this.citySet = true;
    this.city = city;
    return this;
  }

  @Schema(example = "San Francisco", description = "")
 @JsonProperty("city")  public String getCity() {
    return city;
  }
  @JsonIgnore
  public boolean isCitySet() {
      return citySet;
  }
  public void setCity(String city) {
    this.citySet = true;
    this.city = city;
  }

  public LicenseActivationInfoActivationInfo zipCode(String zipCode) {
    this.zipCodeSet = true;
    this.zipCode = zipCode;
    return this;
  }

  @Schema(example = "94401", description = "")
 @JsonProperty("zipCode")  public String getZipCode() {
    return zipCode;
  }
  @JsonIgnore
  public boolean isZipCodeSet() {
      return zipCodeSet;
  }
  public void setZipCode(String zipCode) {
    this.zipCodeSet = true;
    this.zipCode = zipCode;
  }

  public LicenseActivationInfoActivationInfo state(String state) {
    this.stateSet = true;
    this.state = state;
    return this;
  }

  @Schema(example = "CA", description = "")
 @JsonProperty("state")  public String getState() {
    return state;
  }
  @JsonIgnore
  public boolean isStateSet() {
      return stateSet;
  }
  public void setState(String state) {
    this.stateSet = true;
    this.state = state;
  }

  public LicenseActivationInfoActivationInfo country(String country) {
    this.countrySet = true;
    this.country = country;
    return this;
  }

  @Schema(example = "USA", description = "")
 @JsonProperty("country")  public String getCountry() {
    return country;
  }
  @JsonIgnore
  public boolean isCountrySet() {
      return countrySet;
  }
  public void setCountry(String country) {
    this.countrySet = true;
    this.country = country;
  }

  public LicenseActivationInfoActivationInfo phone(String phone) {
    this.phoneSet = true;
    this.phone = phone;
    return this;
  }

  @Schema(example = "+1 206 555 0100", description = "")
 @JsonProperty("phone")  public String getPhone() {
    return phone;
  }
  @JsonIgnore
  public boolean isPhoneSet() {
      return phoneSet;
  }
  public void setPhone(String phone) {
    this.phoneSet = true;
    this.phone = phone;
  }

  /**
   * Compares all eleven values with Objects.equals, where two nulls count as equal; getClass
   * excludes subclasses, and the Set flags play no part.
   */
  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    LicenseActivationInfoActivationInfo licenseActivationInfoActivationInfo = (LicenseActivationInfoActivationInfo) o;
    return Objects.equals(this.email, licenseActivationInfoActivationInfo.email) &&
        Objects.equals(this.firstName, licenseActivationInfoActivationInfo.firstName) &&
        Objects.equals(this.lastName, licenseActivationInfoActivationInfo.lastName) &&
        Objects.equals(this.title, licenseActivationInfoActivationInfo.title) &&
        Objects.equals(this.company, licenseActivationInfoActivationInfo.company) &&
        Objects.equals(this.address, licenseActivationInfoActivationInfo.address) &&
        Objects.equals(this.city, licenseActivationInfoActivationInfo.city) &&
        Objects.equals(this.zipCode, licenseActivationInfoActivationInfo.zipCode) &&
        Objects.equals(this.state, licenseActivationInfoActivationInfo.state) &&
        Objects.equals(this.country, licenseActivationInfoActivationInfo.country) &&
        Objects.equals(this.phone, licenseActivationInfoActivationInfo.phone);
  }

  @Override
  public int hashCode() {
    // Hashes the same eleven values that equals compares, so equal objects share a hash; changing
    // a field while the object sits in a HashSet or serves as a HashMap key leaves it filed under
    // its old hash.
    return Objects.hash(email, firstName, lastName, title, company, address, city, zipCode, state, country, phone);
  }

  @Override
  public String toString() {
    // Lists every field, null ones included, as indented "name: value" lines between the class
    // header and a closing brace.
    StringBuilder sb = new StringBuilder();
    sb.append("class LicenseActivationInfoActivationInfo {\n");

    sb.append("    email: ").append(toIndentedString(email)).append("\n");
    sb.append("    firstName: ").append(toIndentedString(firstName)).append("\n");
    sb.append("    lastName: ").append(toIndentedString(lastName)).append("\n");
    sb.append("    title: ").append(toIndentedString(title)).append("\n");
    sb.append("    company: ").append(toIndentedString(company)).append("\n");
    sb.append("    address: ").append(toIndentedString(address)).append("\n");
    sb.append("    city: ").append(toIndentedString(city)).append("\n");
    sb.append("    zipCode: ").append(toIndentedString(zipCode)).append("\n");
    sb.append("    state: ").append(toIndentedString(state)).append("\n");
    sb.append("    country: ").append(toIndentedString(country)).append("\n");
    sb.append("    phone: ").append(toIndentedString(phone)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    // A null field prints as the word null rather than failing on o.toString().
    if (o == null) {
      return "null";
    }
    // For example, "X {\n    y: 1\n}" becomes "X {\n        y: 1\n    }", keeping a nested value's
    // inner lines one level deeper than its key.
    return o.toString().replace("\n", "\n    ");
  }

}
