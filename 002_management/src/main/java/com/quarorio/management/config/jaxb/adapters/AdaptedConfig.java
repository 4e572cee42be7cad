package com.quarorio.management.config.jaxb.adapters;

import com.quarorio.management.config.Agent;

import java.util.Collection;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Config bound to the {@code config} XML element. It uses an adapter to
 * specify how the monitored agents should be stored in XML.
 */
@XmlRootElement(name = "config")
public final class AdaptedConfig {
  /**
   * Stays null until set; the adapter on getMonitored decides how this map is read from and
   * written to XML.
   */
  private Map<String, Collection<Agent>> monitored;

  /**
   * Boxed so an unset flag stays null rather than false.
   */
  private Boolean authenticationEnabled;

  /**
   * The monitored agents, grouped by key.
   *
   * @return the agents to be monitored
   */
  @XmlJavaTypeAdapter(AgentMapAdapter.class)
  public Map<String, Collection<Agent>> getMonitored() {
    return monitored;
  }

  public void setMonitored(final Map<String, Collection<Agent>> monitored) {
    this.monitored = monitored;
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
