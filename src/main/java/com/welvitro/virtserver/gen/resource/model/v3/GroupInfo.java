package com.welvitro.virtserver.gen.resource.model.v3;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * A new GroupInfo starts with empty lists to add to. Read from JSON, a list left out of the body
 * stays null, which an update takes as "keep the stored value".
 */
public class GroupInfo {

  @JsonProperty("id")
  private Integer id = null;

  @JsonProperty("name")
  private String name = null;

  @JsonProperty("users")
  private List<String> users = new ArrayList<>();

  @JsonProperty("deployments")
  private List<Integer> deployments = new ArrayList<>();

  public GroupInfo() {
  }

  @JsonCreator
  GroupInfo(@JsonProperty("id") Integer id, @JsonProperty("name") String name,
      @JsonProperty("users") List<String> users, @JsonProperty("deployments") List<Integer> deployments) {
    this.id = id;
    this.name = name;
    this.users = users;
    this.deployments = deployments;
  }

 @JsonProperty("id")  public Integer getId() {
    return id;
  }
  public void setId(Integer id) {
    this.id = id;
  }

 @JsonProperty("name")  public String getName() {
    return name;
  }
  public void setName(String name) {
    this.name = name;
  }

 @JsonProperty("users")  public List<String> getUsers() {
    return users;
  }
  public void setUsers(List<String> users) {
    this.users = users;
  }

 @JsonProperty("deployments")  public List<Integer> getDeployments() {
    return deployments;
  }
  public void setDeployments(List<Integer> deployments) {
    this.deployments = deployments;
  }

}
