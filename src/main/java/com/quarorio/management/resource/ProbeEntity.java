/*
 * Adds an agentLocation string to AgentMetadataEntity; the constructor passes only the given
 * entity to the superclass, so agentLocation stays null until set.
 */
package com.quarorio.management.resource;

import org.quarorio.management.resource.AgentMetadataEntity;

public class ProbeEntity extends AgentMetadataEntity {

  private String agentLocation;

  public ProbeEntity(AgentMetadataEntity ame) {
    super(ame);
  }

  public String getAgentLocation() {
    return agentLocation;
  }

  public void setAgentLocation(String agentLocation) {
    this.agentLocation = agentLocation;
  }
}
