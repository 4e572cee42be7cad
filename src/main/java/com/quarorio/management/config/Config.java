/*
 * Holds the monitored agents in memory, grouped by group id, and tells Observable listeners about
 * each agent change. Agents are keyed by name within their group, and the static getAgent,
 * deleteAgent and updateAgent split an agent id into those two parts through Agent. Every add,
 * delete, update or rename that changes an agent calls agentsChanged with that agent's id. load
 * builds a Config from XML through the JAXB adapter classes, and write turns each group into
 * either a Cluster or a Group element before marshalling.
 */
package com.quarorio.management.config;

import com.quarorio.management.config.jaxb.adapters.Cluster;
import com.quarorio.management.config.jaxb.adapters.Group;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

public final class Config extends Observable {

  /**
   * Outer key is the group id, inner key the agent name; concurrent maps let lookups and updates
   * run from several threads without external locking.
   */
  private final ConcurrentHashMap<String, ConcurrentMap<String, Agent>> agentsByGroupById = new ConcurrentHashMap<String, ConcurrentMap<String, Agent>>();
  private final String username;

  public Config(String username) {
    this.username = username;
  }

  /**
   * Sets the username on each given agent before adding it, so the passed agents are changed; a
   * group listed with no agents still appears as an empty group.
   */
  public Config(Map<String, Collection<Agent>> monitored, String username) {
    this.username = username;

    for (Map.Entry<String, Collection<Agent>> groupEntry : monitored.entrySet()) {
      addGroup(groupEntry.getKey());
      for (Agent agent : groupEntry.getValue()) {
        agent.setUsername(username);
        addAgent(agent);
      }
    }
  }

  /**
   * Observers are notified synchronously on the calling thread, with the agent id as the argument.
   */
  public void agentsChanged(String agentId) {
    setChanged();
    notifyObservers(agentId);
  }

  /**
   * A live read-only view of the group ids that reflects later adds and removals.
   */
  public Set<String> getGroups() {
    return Collections.unmodifiableSet(agentsByGroupById.keySet());
  }

  /**
   * Returns false if the group already exists, in which case its agents are left untouched.
   */
  public boolean addGroup(String groupId) {
    return agentsByGroupById.putIfAbsent(groupId, new ConcurrentHashMap<String, Agent>()) == null;
  }

  /**
   * Iterating the live values view while deleting is allowed because ConcurrentHashMap iterators
   * never throw on concurrent change.
   */
  public boolean deleteGroup(String groupId) {
    boolean deleted = false;
    Collection<Agent> agents = getAgentsByGroup(groupId);
    if (agents != null) {
      for (Agent agent : getAgentsByGroup(groupId)) {
        deleteAgent(agent.getId());
      }
      // Removes the group only if its map now equals an empty map, so an agent added concurrently
      // after the loop keeps the group and the method returns false.
      deleted = agentsByGroupById.remove(groupId, Collections.<String, Agent>emptyMap());
    }
    return deleted;
  }

  /**
   * Copies each agent with the new group id into a fresh map; if a group with the new id already
   * exists, including when both ids are equal, nothing changes and false is returned.
   */
  public boolean renameGroup(String oldGroupId, String newGroupId) {
    ConcurrentMap<String, Agent> oldGroup = agentsByGroupById.get(oldGroupId);
    if (oldGroup == null) {
      return false;
    }
    ConcurrentMap<String, Agent> newGroup = new ConcurrentHashMap<String, Agent>();
    for (Map.Entry<String, Agent> entry : oldGroup.entrySet()) {
      Agent oldAgent = entry.getValue();
      Agent newAgent = new Agent(oldAgent);
      newAgent.setGroupId(newGroupId);
      newGroup.put(newAgent.getName(), newAgent);
    }

    // putIfAbsent makes the new group visible only when no group with that id exists, before the
    // old group is dropped.
    ConcurrentMap<String, Agent> current = agentsByGroupById.putIfAbsent(newGroupId, newGroup);
    if (current == null) {
      // delete old map
      agentsByGroupById.remove(oldGroupId);
      // notify observers of the removed agents
      for (Map.Entry<String, Agent> entry : oldGroup.entrySet()) {
        agentsChanged(entry.getValue().getId());
      }
      // notify observers of the added agents
      for (Map.Entry<String, Agent> entry : newGroup.entrySet()) {
        agentsChanged(entry.getValue().getId());
      }
      return true;
    }
    return false;
  }

  /**
   * Returns null when either the group or the name is unknown.
   */
  public Agent getAgent(String agentId) {
    String name = Agent.nameOfId(agentId);
    String groupId = Agent.groupOfId(agentId);
    ConcurrentMap<String, Agent> agentsMap = agentsByGroupById.get(groupId);
    return agentsMap != null ? agentsMap.get(name) : null;
  }

  /**
   * The returned collection is a live view of the group, so later changes show through it.
   */
  public Collection<Agent> getAgentsByGroup(String groupId) {
    ConcurrentMap<String, Agent> agentsMap = agentsByGroupById.get(groupId);
    if (agentsMap == null) {
      // we don't want to create a group just because we call a getter
      return null;
    }
    return agentsMap.values();
  }

  /**
   * Returns the removed agent, or null when nothing matched, in which case observers are not
   * notified.
   */
  public Agent deleteAgent(String agentId) {
    String oldName = Agent.nameOfId(agentId);
    String oldGroupId = Agent.groupOfId(agentId);
    ConcurrentMap<String, Agent> agentsMap = agentsByGroupById.get(oldGroupId);
    if (agentsMap == null) {
      return null;
    } else {
      Agent oldValue = agentsMap.remove(oldName);
      if (oldValue == null) {
        return null;
      } else {
        agentsChanged(agentId);
      }
      return oldValue;
    }
  }

  /**
   * Returns false without notifying when the group already has an agent of that name.
   */
  public boolean addAgent(Agent agent) {
    String name = agent.getName();
    String groupId = agent.getGroupId();
    ConcurrentMap<String, Agent> agentsMap = agentsByGroupById.get(groupId);
    if (agentsMap == null){
      // If another thread created the group first, its map is used instead, so the agent is not
      // put into a discarded map.
      ConcurrentMap<String, Agent> current = agentsByGroupById.putIfAbsent(groupId, agentsMap = new ConcurrentHashMap<String, Agent>());
      agentsMap = current != null ? current : agentsMap;
    }
    if (agentsMap.putIfAbsent(name, agent) != null) {
      return false;
    }
    agentsChanged(agent.getId());
    return true;
  }

  /**
   * Moves or renames an agent: the old entry is removed and observers get the old id, then the new
   * entry is put and observers get the new id.
   */
  public boolean updateAgent(String agentId, Agent agent) {
    String oldName = Agent.nameOfId(agentId);
    String oldGroupId = Agent.groupOfId(agentId);
    String newName = agent.getName();
    String newGroupId = agent.getGroupId();
    ConcurrentMap<String, Agent> oldAgentGroup = agentsByGroupById.get(oldGroupId);
    if (oldAgentGroup == null) {
      return false;
    }
    ConcurrentMap<String, Agent> newAgentGroup = agentsByGroupById.get(newGroupId);
    if (newAgentGroup == null) {
      // The new group is created here before any check, so it stays even when the method later
      // returns false.
      ConcurrentMap<String, Agent> current = agentsByGroupById.putIfAbsent(newGroupId, newAgentGroup = new ConcurrentHashMap<String, Agent>());
      newAgentGroup = current != null ? current : newAgentGroup;
    }
    // The name clash check is skipped only when the agent keeps its name in its own group, because
    // the old entry is removed before the new one is put.
    if ((oldAgentGroup != newAgentGroup || !oldName.equals(newName)) && newAgentGroup.containsKey(newName)) {
      return false;
    }
    Agent oldValue = oldAgentGroup.remove(oldName);
    if (oldValue == null) {
      // Fails when no agent was stored under the old id; the name-clash check above has already
      // passed by then.
      return false;
    } else {
      agentsChanged(agentId);
    }
    newAgentGroup.put(newName, agent);
    agentsChanged(agent.getId());
    return true;
  }

  @Override
  public String toString() {
    return "Config{" +
        "agentsByGroupById=" + agentsByGroupById +
        '}';
  }

  /**
   * Agents are taken from the unmarshalled document's getMonitored map, and each gets the given
   * username.
   */
  public static Config load(InputStream is, String username ) throws JAXBException {
    JAXBContext jaxbContext = JAXBContext.newInstance(com.quarorio.management.config.jaxb.adapters.Config.class);

    Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
    com.quarorio.management.config.jaxb.adapters.Config ac = com.quarorio.management.config.jaxb.adapters.Config.class.cast(jaxbUnmarshaller.unmarshal(is));
    return new Config(ac.getMonitored(), username);
  }

  public static void write(Config config, File configFile) throws JAXBException, IOException {

    File parent = configFile.getParentFile();
    if (parent != null) {
      parent.mkdirs();
    }

    // Creates an empty file when none exists; an existing file is then overwritten by the
    // marshaller.
    configFile.createNewFile();

    JAXBContext jaxbContext = JAXBContext.newInstance(com.quarorio.management.config.jaxb.adapters.Config.class);
    Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
    jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
    com.quarorio.management.config.jaxb.adapters.Config ac = new com.quarorio.management.config.jaxb.adapters.Config();
    config.addGroupsAndClustersToPersistedConfig(ac);

    jaxbMarshaller.marshal(ac, configFile);
  }

  /**
   * A group holding at least one TSA agent is written as a Cluster, any other group as a Group;
   * each gets a snapshot list of its agents.
   */
  private void addGroupsAndClustersToPersistedConfig(com.quarorio.management.config.jaxb.adapters.Config ac) {
    List<Group> monitoredGroups = new ArrayList<Group>();
    List<Cluster> monitoredClusters = new ArrayList<Cluster>();
    for (String groupId : getGroups()) {
      Collection<Agent> agentsByGroup = getAgentsByGroup(groupId);
      boolean areAgentsPartOfACluster = areAgentsPartOfACluster(agentsByGroup);
      if (areAgentsPartOfACluster) {
        Cluster cluster = new Cluster();
        cluster.setId(groupId);
        cluster.setAgents(new ArrayList<Agent>(agentsByGroup));
        monitoredClusters.add(cluster);
      } else {
        Group group = new Group();
        group.setId(groupId);
        group.setAgents(new ArrayList<Agent>(agentsByGroup));
        monitoredGroups.add(group);
      }
    }
    ac.setMonitoredClusters(monitoredClusters);
    ac.setMonitoredGroups(monitoredGroups);
  }
  
  /**
   * The map holds the live per-group views, not copies, so it tracks later changes to the agents.
   */
  Map<String, Collection<Agent>> getMonitored() {
    Map<String, Collection<Agent>> monitored = new HashMap<String, Collection<Agent>>();
    for (String groupId : getGroups()) {
      Collection<Agent> agentsByGroup = getAgentsByGroup(groupId);
      monitored.put(groupId, agentsByGroup);
    }
    return monitored;
  }
  
  /**
   * One TSA agent is enough; an empty group is never a cluster.
   */
  private boolean areAgentsPartOfACluster(Collection<Agent> agentsByGroup) {
    for (Agent agent : agentsByGroup) {
      if (agent.getType() == Agent.TYPE.TSA) {
        return true;
      }
    }
    return false;
  }

  public String getUsername() {
    return username;
  }
}
