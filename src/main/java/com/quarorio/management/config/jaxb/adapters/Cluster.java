/*
 * JAXB-mapped element for a cluster: an id attribute plus a list of agent elements, read and
 * written field by field.
 */
package com.quarorio.management.config.jaxb.adapters;

import com.quarorio.management.config.Agent;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class Cluster {

  @XmlAttribute
  private String id;

  @XmlElement(name = "agent")
  private List<Agent> agents;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  /**
   * Each read stamps every agent with the TSA type and this cluster's id, so unmarshalled agents
   * get both even though the XML leaves them out.
   */
  public List<Agent> getAgents() {
    if (agents == null) {
      return null;
    }
    for (com.quarorio.management.config.Agent agent : agents) {
      agent.setType(Agent.TYPE.TSA);
      agent.setGroupId(id);
    }
    return agents;
  }

  public void setAgents(List<Agent> value) {
    this.agents = value;
  }
}
