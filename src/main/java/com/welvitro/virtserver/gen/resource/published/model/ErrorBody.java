/*
 * Describes an error as a numeric status, a type string and a message. Each property can be filled
 * through a setter or a chainable method, and both also raise a JSON-ignored flag that tells
 * whether it was ever assigned. Null properties are left out of the JSON, so an error carrying
 * only a message serializes as that one field. Equality and hash depend on the three values alone.
 */
package com.welvitro.virtserver.gen.resource.published.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

@Schema(description = "An error has occurred.")
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class ErrorBody {

  @JsonProperty("status")
  private Integer status = null;
  @JsonIgnore
  private boolean statusSet = false;

  @JsonProperty("type")
  private String type = null;
  @JsonIgnore
  private boolean typeSet = false;

  @JsonProperty("message")
  private String message = null;
  @JsonIgnore
  private boolean messageSet = false;

  /**
   * Returns this object, so status, type and message can be chained, for example new
   * ErrorBody().status(404) followed by message.
   */
  public ErrorBody status(Integer status) {
    this.statusSet = true;
    this.status = status;
    return this;
  }

  @Schema(description = "")
 @JsonProperty("status")  public Integer getStatus() {
    return status;
  }
  /**
   * True once status has been assigned by either setter path, even to null; JsonIgnore stops
   * Jackson from exposing it as a statusSet property.
   */
  @JsonIgnore
  public boolean isStatusSet() {
      return statusSet;
  }
  public void setStatus(Integer status) {
    this.statusSet = true;
    this.status = status;
  }

  public ErrorBody type(String type) {
    this.typeSet = true;
    this.type = type;
    return this;
  }

  @Schema(description = "")
 @JsonProperty("type")  public String getType() {
    return type;
  }
  @JsonIgnore
  public boolean isTypeSet() {
      return typeSet;
  }
  public void setType(String type) {
    this.typeSet = true;
    this.type = type;
  }

  public ErrorBody message(String message) {
    this.messageSet = true;
    this.message = message;
    return this;
  }

  @Schema(description = "")
 @JsonProperty("message")  public String getMessage() {
    return message;
  }
  @JsonIgnore
  public boolean isMessageSet() {
      return messageSet;
  }
  public void setMessage(String message) {
    this.messageSet = true;
    this.message = message;
  }

  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    // The set flags are not compared, so two errors with equal values are equal whatever was
    // assigned to them along the way.
    ErrorBody errorBody = (ErrorBody) o;
    return Objects.equals(this.status, errorBody.status) &&
        Objects.equals(this.type, errorBody.type) &&
        Objects.equals(this.message, errorBody.message);
  }

  @Override
  public int hashCode() {
    return Objects.hash(status, type, message);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class ErrorBody {\n");

    sb.append("    status: ").append(toIndentedString(status)).append("\n");
    sb.append("    type: ").append(toIndentedString(type)).append("\n");
    sb.append("    message: ").append(toIndentedString(message)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    // A null value prints as the text null, which is how toString shows unset fields.
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }

}
