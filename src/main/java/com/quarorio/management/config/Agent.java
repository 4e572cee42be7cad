package com.quarorio.management.config;

import javax.xml.bind.annotation.XmlTransient;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * An agent the server monitors. Only name and agentLocation are written to a user's XML file: type
 * and groupId come from the enclosing cluster or group element, username from the file's owner.
 * The id, groupId + ID_SEPARATOR + name, also travels as a URL path segment.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Agent {

  public enum TYPE { TSA, EHCACHE }

  private static final String ID_SEPARATOR = "~";

  private String name;
  private String agentLocation;
  private TYPE type;
  private String groupId;
  private String username;

  public Agent() {
  }

  public Agent(Agent agent) {
    this.name = agent.name;
    this.agentLocation = agent.agentLocation;
    this.type = agent.type;
    this.groupId = agent.groupId;
    this.username = agent.username;
  }

  public static String nameOfId(String id) {
    return id.substring(id.indexOf(ID_SEPARATOR) + ID_SEPARATOR.length());
  }

  public static String groupOfId(String id) {
    int index = id.indexOf(ID_SEPARATOR);
    return index < 0 ? null : id.substring(0, index);
  }

  public String getId() {
    return groupId + ID_SEPARATOR + name;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getAgentLocation() {
    return agentLocation;
  }

  public void setAgentLocation(String agentLocation) {
    this.agentLocation = agentLocation;
  }

  @XmlTransient
  public TYPE getType() {
    return type;
  }

  public void setType(TYPE type) {
    this.type = type;
  }

  @XmlTransient
  public String getGroupId() {
    return groupId;
  }

  public void setGroupId(String groupId) {
    this.groupId = groupId;
  }

  @XmlTransient
  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  @Override
  public String toString() {
    return "Agent{id='" + getId() + "', type=" + type + ", agentLocation='" + agentLocation + "'}";
  }
}
