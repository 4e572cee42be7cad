package com.quarorio.management.services;

import com.quarorio.management.config.Agent;

import java.util.Collection;
import java.util.Observer;

import org.quarorio.management.ServiceExecutionException;

/**
 * Provides access to the agent configuration for the Terracotta Management Server (TMS).
 *
 * @Note This interface is responsible for providing access to all of the agent configurations that this agent is aware of.
 *
 */
public interface ConfigService {

  /**
   * Every per-user method takes the username whose own set of groups and agents it reads or
   * changes.
   */
  Collection<Agent> getAgentsByGroup(String groupId, String username);

  Collection<String> getGroups(String username);

  boolean addGroup(String groupId, String username);

  boolean deleteGroup(String groupId, String username);

  boolean renameGroup(String oldGroupId, String newGroupId, String username);

  Agent getAgent(String agentId, String username);

  /**
   * Takes no username, unlike the other lookups.
   */
  Collection<Agent> getAgents();

  void deleteAgent(String agentId, String username);

  boolean addAgent(Agent agent, String username);

  boolean updateAgent(String agentId, Agent agent, String username);

  /**
   * Persists the named user's configuration and throws ServiceExecutionException when that fails.
   */
  boolean saveConfig(String username) throws ServiceExecutionException;

  void registerObserver(Observer observer);
}
