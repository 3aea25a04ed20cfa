/*
 * A JSON wrapper holding a list of User under items, left out when null; items(...) stores the
 * given list itself and returns this.
 */
package com.welvitro.virtserver.gen.resource.published.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class UserList {

  @JsonProperty("items")
  private List<User> items = null;

  public UserList items(List<User> items) {
    this.items = items;
    return this;
  }

 @JsonProperty("items")  public List<User> getItems() {
    return items;
  }

}
