/*
 * JAXB-mapped element for a plain group: an id attribute plus a list of agent elements, read and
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
public class Group {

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
   * Each read stamps every agent with the EHCACHE type and this group's id, so unmarshalled agents
   * get both from their enclosing element.
   */
  public List<Agent> getAgents() {
    if (agents == null) {
      return null;
    }
    for (Agent agent : agents) {
      agent.setType(Agent.TYPE.EHCACHE);
      agent.setGroupId(id);
    }
    return agents;
  }

  public void setAgents(List<Agent> agents) {
    this.agents = agents;
  }
}
