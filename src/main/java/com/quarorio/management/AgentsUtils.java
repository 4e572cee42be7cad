package com.quarorio.management;

import com.quarorio.management.config.Agent;

import java.net.MalformedURLException;
import java.net.URL;

public final class AgentsUtils {

  private AgentsUtils() {
  }

  /**
   * A TSA agent's location is a comma-separated list of URLs: returns the first that parses.
   *
   * @throws MalformedURLException when none does, or the location is null
   */
  public static URL checkTsaAgentLocationsAndReturnFirstValidOne(Agent agent) throws MalformedURLException {
    if (agent.getAgentLocation() == null) {
      throw new MalformedURLException("No agent location for " + agent.getId());
    }
    for (String location : agent.getAgentLocation().split(",")) {
      try {
        return new URL(location.trim());
      } catch (MalformedURLException e) {
        // try the next one
      }
    }
    throw new MalformedURLException("No valid URL in agent location '" + agent.getAgentLocation() + "'");
  }
}
