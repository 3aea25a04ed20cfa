/*
 * Refers to a deployment by its integer id, read from JSON; null when absent.
 */
package com.welvitro.virtserver.gen.resource.model.v3;

import com.fasterxml.jackson.annotation.JsonProperty;

public class DeploymentReference {

  @JsonProperty("id")
  private Integer id = null;

 @JsonProperty("id")  public Integer getId() {
    return id;
  }

}
