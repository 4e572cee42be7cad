/*
 * Runs the v1 sessions resource at /agents/sessions on a fresh host for each test and checks its
 * bare JSON arrays: the context listing, one context's sessions, session details, and invalidation
 * through DELETE. Invalid requests are checked for their 400 status and message.
 */
package org.quarorio.session.management;

import static org.junit.Assert.assertEquals;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.quarorio.management.agent.AgentData;
import org.quarorio.management.agent.AgentHost;

/**
 * The v1 sessions resource as the stand-in agent host serves it, over the example data file.
 */
public class SessionsResourceServiceImplTest {

  private HttpServer host;
  private WebResource sessions;

  @Before
  public void start() throws Exception {
    // The data file is read again in every setup, so a session removed by one test is present
    // again in the next.
    host = AgentHost.start(AgentData.read(new File("stubs/org/quarorio/management/agent/example-agent-data.json")), 0);
    // path() returns a new resource each time, so this base resource is shared and left unchanged.
    sessions = Client.create().resource("http://localhost:" + host.getAddress().getPort() + "/agents/sessions");
  }

  @After
  public void stop() {
    host.stop(0);
  }

  @Test
  public void listsContextsAndTheirSessionsWithNestedPaths() {
    assertEquals("[{\"agentId\":\"embedded\",\"contextPath\":\"shop\"},{\"agentId\":\"embedded\",\"contextPath\":\"admin/console\"}]",
        sessions.path("contexts").get(String.class));
    // A context path that contains a slash travels as two path segments and is still matched as
    // the single context "admin/console".
    assertEquals("[{\"contextPath\":\"admin/console\",\"sessionId\":\"s3\"}]", sessions.path("contexts/admin/console").get(String.class));
  }

  @Test
  public void detailsNeedASessionId() {
    assertEquals("[{\"sessionId\":\"s2\",\"attributeName\":\"user\",\"attributeValue\":\"bob\"}]",
        sessions.path("details/shop").queryParam("sessionId", "s2").get(String.class));
    // Both GET and DELETE without a sessionId query parameter must be answered with 400 and the
    // plain-text message.
    for (String method : new String[] { "GET", "DELETE" }) {
      // Asking for ClientResponse keeps the client from throwing on the 400, so the status and
      // body can be read.
      ClientResponse response = sessions.path("details/shop").method(method, ClientResponse.class);
      assertEquals(400, response.getStatus());
      assertEquals("sessionId is null", response.getEntity(String.class));
    }
  }

  @Test
  public void invalidatingRemovesTheSessionOnce() {
    WebResource s1 = sessions.path("details/shop").queryParam("sessionId", "s1");
    assertEquals("true", s1.delete(String.class));
    // The session is already gone, so the second DELETE reports false instead of failing.
    assertEquals("false", s1.delete(String.class));
    // Details for a removed session are an empty array, not an error.
    assertEquals("[]", s1.get(String.class));
    assertEquals("[{\"contextPath\":\"shop\",\"sessionId\":\"s2\"}]", sessions.path("contexts/shop").get(String.class));
  }
}
