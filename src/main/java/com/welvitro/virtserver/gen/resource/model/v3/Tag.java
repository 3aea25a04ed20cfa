/*
 * Models a tag whose only value is its name, set by a setter or a chainable method. Two tags are
 * equal, and hash alike, exactly when their names are equal, so two tags without a name count as
 * equal.
 */
package com.welvitro.virtserver.gen.resource.model.v3;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * A tag, identified by its name. Null properties are left out of JSON.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class Tag {

  @JsonProperty("name")
  private String name = null;

  /**
   * Returns this same tag, so the call can follow new Tag() in one expression.
   */
  public Tag name(String name) {
    this.name = name;
    return this;
  }

  @Schema(description = "The tag name")
  @JsonProperty("name")
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    return Objects.equals(this.name, ((Tag) o).name);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name);
  }

  @Override
  public String toString() {
    return "class Tag {\n    name: " + name + "\n}";
  }
}
