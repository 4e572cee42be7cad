/*
 * Starts Jetty on a free loopback port with the webapp from src/main/webapp under /tmc and drives
 * /tmc/api/config with a Jersey client. Before each test, admin.xml and settings.ini are deleted
 * from the configured directory so the start is a first run. The server is stopped after each
 * test. Writes are checked both through HTTP statuses and by reading admin.xml. One test restarts
 * the server to show that the saved file is loaded again.
 */
package com.quarorio.management.config.resource.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Properties;

import javax.ws.rs.core.MediaType;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The /config jobs through the web application as web.xml joins it, in the unsecured context that
 * the refused licence leaves.
 */
public class ConfigResourceServiceTest {

  /**
   * The directory comes from a system property the build sets; without it new File(null) throws
   * and the class cannot initialise.
   */
  private static final File CONFIG_DIR = new File(System.getProperty("com.tc.management.config.directory"));
  private static final File ADMIN_XML = new File(CONFIG_DIR, "server/admin.xml");

  private Server server;
  private WebResource config;

  @Before
  public void start() throws Exception {
    ADMIN_XML.delete();
    new File(CONFIG_DIR, "settings.ini").delete();
    startServer();
  }

  private void startServer() throws Exception {
    server = new Server(new InetSocketAddress("127.0.0.1", 0));
    WebAppContext webapp = new WebAppContext("src/main/webapp", "/tmc");
    // Parent-first loading makes the webapp use the classes already on the test classpath.
    webapp.setParentLoaderPriority(true);
    server.setHandler(webapp);
    server.start();
    // The connector reports the port it was given for the requested port 0.
    int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    config = Client.create().resource("http://127.0.0.1:" + port + "/tmc/api/config");
  }

  @After
  public void stop() throws Exception {
    server.stop();
  }

  private ClientResponse put(String path) {
    return config.path(path).put(ClientResponse.class);
  }

  private ClientResponse postAgent(String json) {
    return config.path("agents").type(MediaType.APPLICATION_JSON_TYPE).post(ClientResponse.class, json);
  }

  private static String agent(String name, String groupId, String location, String type) {
    // The JSON is built by hand, and quoted turns null into a JSON null so that missing fields can
    // be sent.
    return "{\"name\":" + quoted(name) + ",\"groupId\":" + quoted(groupId) + ",\"agentLocation\":" + quoted(location)
        + ",\"type\":" + quoted(type) + "}";
  }

  private static String quoted(String s) {
    return s == null ? "null" : "\"" + s + "\"";
  }

  private static String adminXml() throws IOException {
    return new String(Files.readAllBytes(ADMIN_XML.toPath()), Charset.forName("UTF-8"));
  }

  @Test
  public void startsUnsecuredWithFirstRunSettings() throws IOException {
    Properties settings = new Properties();
    FileInputStream in = new FileInputStream(new File(CONFIG_DIR, "settings.ini"));
    settings.load(in);
    in.close();
    // A fresh start writes settings.ini marking a first run with authentication off, which is why
    // the GET succeeds without a login.
    assertEquals("true", settings.getProperty("firstRun"));
    assertEquals("false", settings.getProperty("authenticationEnabled"));
    assertEquals(200, config.path("groups").get(ClientResponse.class).getStatus());
  }

  @Test
  public void groupsAreAddedRenamedAndDeleted() {
    ClientResponse added = put("groups/g1");
    assertEquals(200, added.getStatus());
    assertEquals("Group created.", added.getEntity(String.class));
    // 409 covers an existing group, a missing rename source and a rename onto a taken name alike.
    assertEquals(409, put("groups/g1").getStatus());
    assertEquals(200, put("groups/g1/g2").getStatus());
    assertEquals(409, put("groups/missing/g3").getStatus());
    put("groups/g3");
    assertEquals(409, put("groups/g2/g3").getStatus());
    // Group order is not fixed, so the reversed form is rewritten to the sorted one before
    // comparing.
    assertEquals("[\"g2\",\"g3\"]", config.path("groups").get(String.class).replace("\"g3\",\"g2\"", "\"g2\",\"g3\""));
    assertEquals(200, config.path("groups/g2").delete(ClientResponse.class).getStatus());
    // Deleting an absent group gives 404, unlike the PUT conflicts.
    assertEquals(404, config.path("groups/g2").delete(ClientResponse.class).getStatus());
  }

  @Test
  public void agentsAreAddedReadUpdatedDeletedAndSurviveARestart() throws Exception {
    ClientResponse created = postAgent(agent("a1", "g1", "http://localhost:9889", "EHCACHE"));
    assertEquals(201, created.getStatus());
    // The Location header ends with the new group~name id.
    assertTrue(created.getLocation().toString().endsWith("/agents/g1~a1"));
    assertEquals(409, postAgent(agent("a1", "g1", "http://localhost:9889", "EHCACHE")).getStatus());
    // The first TSA entry is bad, but one valid URL in the list is enough.
    assertEquals(201, postAgent(agent("t1", "c1", "bad,http://h1:9540", "TSA")).getStatus());
    String xml = adminXml();
    // TSA agents are stored under a cluster element and the others under a group element.
    assertTrue(xml.matches("(?s).*<cluster id=\"c1\">\\s*<agent>.*<name>t1</name>.*</cluster>.*"));
    assertTrue(xml.matches("(?s).*<group id=\"g1\">\\s*<agent>.*<name>a1</name>.*</group>.*"));

    String a1 = config.path("agents/g1~a1").get(String.class);
    assertTrue(a1, a1.contains("\"groupId\":\"g1\"") && a1.contains("\"type\":\"EHCACHE\""));
    // Counting "name" keys in the list gives the number of agents, here 2.
    assertEquals(2, config.path("agents").get(String.class).split("\"name\"").length - 1);

    assertEquals(200, config.path("agents/g1~a1").type(MediaType.APPLICATION_JSON_TYPE)
        .put(ClientResponse.class, agent("a2", "g1", "http://localhost:9999", "EHCACHE")).getStatus());
    assertTrue(adminXml().contains("<name>a2</name>"));
    config.path("agents/c1~t1").delete();
    assertTrue(!adminXml().contains("t1"));
    put("groups/empty");
    config.post();

    // Restarting without the @Before cleanup shows that agents and the empty group are reloaded
    // from admin.xml.
    server.stop();
    startServer();
    assertTrue(config.path("agents/g1~a2").get(String.class).contains("http://localhost:9999"));
    String groups = config.path("groups").get(String.class);
    assertTrue(groups, groups.contains("\"empty\"") && groups.contains("\"g1\""));
  }

  @Test
  public void invalidAgentsAreRefusedWithTheirMessage() {
    assertRefused("Missing name.", agent(null, "g1", "http://localhost:9889", "EHCACHE"));
    // A blank groupId counts as missing.
    assertRefused("Missing groupId.", agent("a", " ", "http://localhost:9889", "EHCACHE"));
    assertRefused("Missing agentLocation.", agent("a", "g1", null, "EHCACHE"));
    assertRefused("Invalid agentLocation.", agent("a", "g1", "not a url", "EHCACHE"));
    // A TSA list with no valid URL is refused, just as a single bad URL is.
    assertRefused("Invalid agentLocation.", agent("a", "g1", "bad,worse", "TSA"));
  }

  private void assertRefused(String message, String json) {
    ClientResponse response = postAgent(json);
    assertEquals(400, response.getStatus());
    assertEquals("Invalid agent representation: " + message, response.getEntity(String.class));
  }
}
