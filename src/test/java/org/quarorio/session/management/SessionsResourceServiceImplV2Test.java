/*
 * Runs the v2 sessions resource at /v2/agents/sessions on a fresh host for each test. It expects
 * the same data as v1, wrapped as {"entities":[...]}, while DELETE still answers a bare true or
 * false and a request missing its sessionId still gets a 400 with a plain-text message.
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
 * The v2 sessions resource as the stand-in agent host serves it: the v1 jobs in the v2 envelope.
 */
public class SessionsResourceServiceImplV2Test {

  private HttpServer host;
  private WebResource sessions;

  @Before
  public void start() throws Exception {
    host = AgentHost.start(AgentData.read(new File("stubs/org/quarorio/management/agent/example-agent-data.json")), 0);
    sessions = Client.create().resource("http://localhost:" + host.getAddress().getPort() + "/v2/agents/sessions");
  }

  @After
  public void stop() {
    host.stop(0);
  }

  @Test
  public void answersInTheEnvelope() {
    assertEquals("{\"entities\":[{\"agentId\":\"embedded\",\"contextPath\":\"shop\"},{\"agentId\":\"embedded\",\"contextPath\":\"admin/console\"}]}",
        sessions.path("contexts").get(String.class));
    // The nested path admin/console is matched as one context, as it is in v1.
    assertEquals("{\"entities\":[{\"contextPath\":\"admin/console\",\"sessionId\":\"s3\"}]}", sessions.path("contexts/admin/console").get(String.class));
    assertEquals("{\"entities\":[{\"sessionId\":\"s2\",\"attributeName\":\"user\",\"attributeValue\":\"bob\"}]}",
        sessions.path("details/shop").queryParam("sessionId", "s2").get(String.class));
  }

  @Test
  public void invalidatesOnceAndNeedsASessionId() {
    // Context paths containing a slash are accepted for DELETE as well.
    WebResource s3 = sessions.path("details/admin/console").queryParam("sessionId", "s3");
    assertEquals("true", s3.delete(String.class));
    assertEquals("false", s3.delete(String.class));
    // After its only session is removed, the context gives an empty entities list rather than an
    // error.
    assertEquals("{\"entities\":[]}", sessions.path("contexts/admin/console").get(String.class));
    // ClientResponse is requested so that the 400 status and message can be checked without the
    // client throwing.
    ClientResponse response = sessions.path("details/shop").get(ClientResponse.class);
    assertEquals(400, response.getStatus());
    assertEquals("sessionId is null", response.getEntity(String.class));
  }
}
