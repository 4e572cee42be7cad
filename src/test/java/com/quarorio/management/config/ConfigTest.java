/*
 * Exercises Config's in-memory agent registry, its XML persistence, and the TSA location check in
 * AgentsUtils. An observer registered before each test records the argument of every notification,
 * and tests compare that list with the agent ids they expect to change. An agent id joins group
 * and name as group~name, so a move or a group rename notifies both the old and the new id. The
 * round trip writes into a subdirectory that does not exist yet and reloads the file for another
 * user.
 */
package com.quarorio.management.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quarorio.management.AgentsUtils;

import java.io.File;
import java.io.FileInputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private final Config config = new Config("alice");
  private final List<Object> notified = new ArrayList<Object>();

  @Before
  public void observe() {
    config.addObserver(new Observer() {
      public void update(Observable o, Object agentId) {
        notified.add(agentId);
      }
    });
  }

  /**
   * Sets only the fields the tests vary; location may be null.
   */
  static Agent agent(String name, String groupId, Agent.TYPE type, String location) {
    Agent agent = new Agent();
    agent.setName(name);
    agent.setGroupId(groupId);
    agent.setType(type);
    agent.setAgentLocation(location);
    return agent;
  }

  @Test
  public void idCarriesGroupAndName() {
    // A name holding '/' and a space still splits back out of the id unchanged.
    String id = agent("a/b c", "g-1", Agent.TYPE.EHCACHE, null).getId();
    assertEquals("a/b c", Agent.nameOfId(id));
    assertEquals("g-1", Agent.groupOfId(id));
  }

  @Test
  public void addAndDeleteNotifyOnlyWhenSomethingChanged() {
    assertTrue(config.addAgent(agent("a", "g", Agent.TYPE.EHCACHE, "http://h:1")));
    // An agent with an id already present is refused, keeps the first location and triggers no
    // notification.
    assertFalse(config.addAgent(agent("a", "g", Agent.TYPE.EHCACHE, "http://h:2")));
    assertEquals("http://h:1", config.getAgent("g~a").getAgentLocation());
    assertEquals(Collections.singletonList("g~a"), notified);
    assertEquals("g~a", config.deleteAgent("g~a").getId());
    // The second delete finds nothing and notifies no one, so the list holds only the add and the
    // first delete.
    assertNull(config.deleteAgent("g~a"));
    assertEquals(Arrays.asList("g~a", "g~a"), notified);
    assertTrue(config.getAgentsByGroup("g").isEmpty());
  }

  @Test
  public void updateMovesAnAgentUnlessTheNameIsTakenThere() {
    config.addAgent(agent("a", "g1", Agent.TYPE.EHCACHE, "http://h:1"));
    config.addAgent(agent("b", "g2", Agent.TYPE.EHCACHE, "http://h:2"));
    notified.clear();
    // Moving g1~a to g2~b fails because that id is already taken.
    assertFalse(config.updateAgent("g1~a", agent("b", "g2", Agent.TYPE.EHCACHE, "http://h:3")));
    assertTrue(config.updateAgent("g1~a", agent("c", "g2", Agent.TYPE.EHCACHE, "http://h:3")));
    // A successful move notifies the old id, then the new one.
    assertEquals(Arrays.asList("g1~a", "g2~c"), notified);
    assertNull(config.getAgent("g1~a"));
    assertEquals("http://h:3", config.getAgent("g2~c").getAgentLocation());
    assertFalse(config.updateAgent("nope~x", agent("x", "g2", Agent.TYPE.EHCACHE, "http://h:4")));
    // Renaming within g2 onto an existing name also fails and leaves that agent at its own
    // location.
    assertFalse(config.updateAgent("g2~c", agent("b", "g2", Agent.TYPE.EHCACHE, "http://h:5")));
    assertEquals("http://h:2", config.getAgent("g2~b").getAgentLocation());
    // Updating an agent under its own unchanged id is allowed.
    assertTrue(config.updateAgent("g2~c", agent("c", "g2", Agent.TYPE.EHCACHE, "http://h:5")));
  }

  @Test
  public void renameAndDeleteGroups() {
    config.addAgent(agent("a", "g1", Agent.TYPE.EHCACHE, "http://h:1"));
    config.addGroup("g2");
    assertFalse(config.addGroup("g2"));
    assertFalse(config.renameGroup("g1", "g2"));
    assertFalse(config.renameGroup("missing", "g3"));
    notified.clear();
    assertTrue(config.renameGroup("g1", "g3"));
    // A group rename notifies each agent in it under its old id and then its new id.
    assertEquals(Arrays.asList("g1~a", "g3~a"), notified);
    assertEquals("g3", config.getAgent("g3~a").getGroupId());
    assertTrue(config.deleteGroup("g3"));
    // Deleting the group notifies its agent a third time.
    assertEquals("g3~a", notified.get(2));
    assertFalse(config.deleteGroup("g3"));
    // Only the group added by name, which never held agents, remains.
    assertEquals(Collections.singleton("g2"), config.getGroups());
  }

  @Test
  public void clustersAndGroupsSurviveTheXmlRoundTrip() throws Exception {
    // The two comma-separated URLs must come back verbatim.
    config.addAgent(agent("t", "c1", Agent.TYPE.TSA, "http://h:9540,http://h2:9540"));
    config.addAgent(agent("e", "c1", Agent.TYPE.EHCACHE, "http://h:9889"));
    // The same name in two groups gives two distinct ids.
    config.addAgent(agent("e", "g1", Agent.TYPE.EHCACHE, "http://h:9889"));
    config.addGroup("empty");
    File file = new File(tmp.getRoot(), "sub/alice.xml");
    Config.write(config, file);

    FileInputStream in = new FileInputStream(file);
    // Loading under another user name stamps that name on the agents read, as the getUsername
    // check shows.
    Config read = Config.load(in, "bob");
    in.close();
    assertEquals(config.getGroups(), read.getGroups());
    // c1~e was added as EHCACHE but reads back as TSA, so a group holding a TSA agent is reloaded
    // as a cluster whose members are all TSA.
    assertEquals(Agent.TYPE.TSA, read.getAgent("c1~e").getType());
    assertEquals(Agent.TYPE.EHCACHE, read.getAgent("g1~e").getType());
    assertEquals("http://h:9540,http://h2:9540", read.getAgent("c1~t").getAgentLocation());
    assertEquals("bob", read.getAgent("g1~e").getUsername());
    assertTrue(read.getAgentsByGroup("empty").isEmpty());
  }

  @Test
  public void tsaLocationIsTheFirstUrlThatParses() throws MalformedURLException {
    // The first entry does not parse and is skipped; the leading space before the second does not
    // stop it from being returned.
    assertEquals("http://h2:9540", AgentsUtils.checkTsaAgentLocationsAndReturnFirstValidOne(
        agent("t", "c", Agent.TYPE.TSA, "nope, http://h2:9540,http://h3:9540")).toString());
    // A null location and a list with no parseable URL both throw MalformedURLException.
    for (String location : new String[] { null, "nope,neither" }) {
      try {
        AgentsUtils.checkTsaAgentLocationsAndReturnFirstValidOne(agent("t", "c", Agent.TYPE.TSA, location));
        fail(location);
      } catch (MalformedURLException expected) {
      }
    }
  }
}
