package com.quarorio.management.config.jaxb.adapters;

import com.quarorio.management.config.Agent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Config bound to the {@code config} XML element. It uses adapters to
 * specify how the monitored clusters and groups should be stored in XML.
 */
@XmlRootElement(name = "config")
@XmlAccessorType(XmlAccessType.FIELD)
public final class Config {
  /**
   * Stay null until set, or when the file holds none; the adapters decide how these lists are read
   * from and written to XML.
   */
  @XmlJavaTypeAdapter(MonitoredClustersAdapter.class)
  private List<Cluster> monitoredClusters;

  @XmlJavaTypeAdapter(MonitoredGroupsAdapter.class)
  private List<Group> monitoredGroups;

  /**
   * Boxed so an unset flag stays null rather than false.
   */
  private Boolean authenticationEnabled;

  /**
   * The monitored agents, grouped by cluster or group id; an empty group maps to an empty list.
   *
   * @return the agents to be monitored
   */
  public Map<String, Collection<Agent>> getMonitored() {
    Map<String, Collection<Agent>> monitored = new HashMap<String, Collection<Agent>>();
    if (monitoredClusters != null) {
      for (Cluster cluster : monitoredClusters) {
        monitored.put(cluster.getId(), agentsOf(cluster.getAgents()));
      }
    }
    if (monitoredGroups != null) {
      for (Group group : monitoredGroups) {
        monitored.put(group.getId(), agentsOf(group.getAgents()));
      }
    }
    return monitored;
  }

  private static Collection<Agent> agentsOf(List<Agent> agents) {
    return agents == null ? new ArrayList<Agent>() : agents;
  }

  public void setMonitoredClusters(final List<Cluster> monitoredClusters) {
    this.monitoredClusters = monitoredClusters;
  }

  public void setMonitoredGroups(final List<Group> monitoredGroups) {
    this.monitoredGroups = monitoredGroups;
  }

  public void setAuthenticationEnabled(final Boolean authenticationEnabled) {
    this.authenticationEnabled = authenticationEnabled;
  }

  /**
   * Returns null when never set, so unboxing this directly can throw.
   */
  public Boolean isAuthenticationEnabled() {
    return authenticationEnabled;
  }
}
