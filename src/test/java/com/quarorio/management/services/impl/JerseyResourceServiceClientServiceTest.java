/*
 * Builds JerseyResourceServiceClientService over a FileConfigService that each test starts without
 * agents, and sends its requests to agents of two kinds: separate JVMs running AgentHost on a free
 * port, and an in-process HttpServer that records what it receives. The tests cover keeping the
 * known agent ids in step with the configuration, gathering GET answers and failures from several
 * agents, forwarding PUT, POST and DELETE to one agent, and signing requests when the static
 * TMS_IS_SECURED flag is set. After each test the processes are destroyed, the keychain is deleted
 * and the flag is reset, because both outlive a single test.
 */
package com.quarorio.management.services.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.quarorio.management.AggregateCollectionCallback;
import com.quarorio.management.config.Agent;
import com.quarorio.management.security.impl.DfltRequestTicketMonitor;
import com.quarorio.management.security.impl.NoSecurityContextAuthorizer;
import com.quarorio.management.security.impl.SecretFileStoreKeyChainAccessor;
import com.quarorio.management.security.web.jersey.TMSRequestClientFilter;
import com.quarorio.management.security.web.jersey.TMSRequestSecurityClientFilter;
import com.quarorio.management.security.web.shiro.TMSEnvironmentLoaderListener;
import com.sun.jersey.api.client.filter.ClientFilter;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;

import javax.ws.rs.core.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.quarorio.management.agent.AgentHost;
import org.quarorio.session.management.resource.ContextEntity;
import org.quarorio.session.management.resource.SessionMetaDataEntity;

/**
 * The proxy to the agents, built as TMSEnvironmentLoaderListener builds it, against stand-in agent
 * hosts running as processes of their own (each host has one static ServiceLocator, like an agent).
 */
public class JerseyResourceServiceClientServiceTest {

  private static final File CONFIG_DIR = new File(System.getProperty("com.tc.management.config.directory"));
  private static final Charset UTF8 = Charset.forName("UTF-8");

  /**
   * A user with a session, whose id would go out as identity token.
   */
  private static final NoSecurityContextAuthorizer WITH_SESSION = new NoSecurityContextAuthorizer() {
    @Override
    public String getSessionId() {
      return "session-1";
    }
  };

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private FileConfigService configService;
  private Process hostA;
  private Process hostB;

  @Before
  public void emptyConfig() {
    new File(CONFIG_DIR, "server/admin.xml").delete();
    // Deleting admin.xml before creating the service means no agents carry over from an earlier
    // test.
    configService = new FileConfigService();
  }

  @After
  public void stopHosts() {
    for (Process host : new Process[] { hostA, hostB }) {
      if (host != null) {
        host.destroy();
      }
    }
    new File(CONFIG_DIR, "keychain").delete();
    TMSEnvironmentLoaderListener.TMS_IS_SECURED = false;
  }

  private JerseyResourceServiceClientService unsecuredService(NoSecurityContextAuthorizer authorizer) {
    // The plain request filter adds no signature; the tests that use it expect no identity token.
    return new JerseyResourceServiceClientService(configService, new DfltJerseyClientFactory(new TMSRequestClientFilter(), null), authorizer);
  }

  private static int freePort() throws IOException {
    ServerSocket socket = new ServerSocket(0);
    int port = socket.getLocalPort();
    // The port is released so that a child process, or nothing in the case of the "down" agent,
    // can use it.
    socket.close();
    return port;
  }

  private Process startHost(String contextsJson, int port) throws IOException {
    File data = tmp.newFile();
    // The data file wraps the given JSON as {"contexts": ...}, the format AgentHost is started
    // with.
    Files.write(data.toPath(), ("{\"contexts\":" + contextsJson + "}").getBytes(UTF8));
    // The child JVM uses this JVM's java and class path and gets the data file and port as
    // arguments; stderr is merged so one stream can be read.
    Process host = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
        AgentHost.class.getName(), data.getPath(), String.valueOf(port)).redirectErrorStream(true).start();
    BufferedReader out = new BufferedReader(new InputStreamReader(host.getInputStream(), UTF8));
    String line;
    // Blocks until the host prints its ready line; if the process ends first, readLine returns
    // null and the loop stops as well.
    while ((line = out.readLine()) != null && !line.startsWith("Stand-in agent host serving")) {
      // wait until it serves
    }
    return host;
  }

  private static Agent agent(String name, String location) {
    Agent agent = new Agent();
    agent.setName(name);
    // Agent ids take the form group~name, so every agent here gets an id such as "g~a".
    agent.setGroupId("g");
    agent.setType(Agent.TYPE.EHCACHE);
    agent.setAgentLocation(location);
    return agent;
  }

  private void addAgent(String name, String location) {
    configService.addAgent(agent(name, location), NoSecurityContextAuthorizer.PRINCIPAL);
  }

  private static <T extends org.quarorio.management.resource.Representable> AggregateCollectionCallback<T> callback() {
    // Each call returns a new, empty callback, so each proxied GET gathers its own results and
    // exceptions.
    return new AggregateCollectionCallback<T>() {
    };
  }

  private static Set<String> contextPaths(AggregateCollectionCallback<SessionMetaDataEntity> cb) {
    Set<String> paths = new HashSet<String>();
    // calculateResult combines what every agent answered into one collection.
    for (SessionMetaDataEntity entity : cb.calculateResult()) {
      paths.add(entity.getContextPath());
    }
    return paths;
  }

  @Test
  public void followsTheConfiguredAgents() {
    addAgent("before", "http://localhost:1");
    JerseyResourceServiceClientService service = unsecuredService(new NoSecurityContextAuthorizer());
    addAgent("a", "http://localhost:2");
    // The agent added before the service was built and the one added after are both known, so the
    // service reads the configuration rather than a copy taken at construction.
    assertEquals(new HashSet<String>(Arrays.asList("g~before", "g~a")), service.getKnownAgentIds());
    addAgent("b", "http://localhost:3");
    // Updating under id "g~b" with a new name changes the id to "g~c".
    configService.updateAgent("g~b", agent("c", "http://localhost:4"), NoSecurityContextAuthorizer.PRINCIPAL);
    configService.deleteAgent("g~a", NoSecurityContextAuthorizer.PRINCIPAL);
    assertEquals(new HashSet<String>(Arrays.asList("g~before", "g~c")), service.getKnownAgentIds());
  }

  @Test
  public void gathersTheAgentsAnswersAndTheirFailures() throws Exception {
    int portA = freePort();
    int portB = freePort();
    // Each JSON object maps a context path to its session ids: host A serves "shop" with s1 and
    // s2, host B serves "blog" with b1.
    hostA = startHost("{\"shop\":{\"s1\":{},\"s2\":{}}}", portA);
    hostB = startHost("{\"blog\":{\"b1\":{}}}", portB);
    JerseyResourceServiceClientService service = unsecuredService(new NoSecurityContextAuthorizer());
    addAgent("a", "http://localhost:" + portA);
    addAgent("b", "http://localhost:" + portB);

    URI contexts = URI.create("/agents/sessions/contexts");
    AggregateCollectionCallback<SessionMetaDataEntity> all = callback();
    service.proxyGet(all, contexts, null, SessionMetaDataEntity.class);
    // With no id list given, every configured agent is asked and each host's context appears once.
    assertEquals(new HashSet<String>(Arrays.asList("shop", "blog")), contextPaths(all));
    assertTrue(all.getExceptions().isEmpty());

    addAgent("down", "http://localhost:" + freePort());
    AggregateCollectionCallback<SessionMetaDataEntity> some = callback();
    // Only the listed ids are asked: "g~b" answers and "g~down" has nothing listening, so its
    // failure becomes the one exception.
    service.proxyGet(some, contexts, new String[] { "g~b", "g~down" }, SessionMetaDataEntity.class);
    assertEquals(Collections.singleton("blog"), contextPaths(some));
    assertEquals(1, some.getExceptions().size());

    // Deletes session s1 of "shop" on host A, so a following read of that context shows only s2.
    service.proxyDelete(URI.create("/agents/sessions/details/shop?sessionId=s1"), "g~a");
    AggregateCollectionCallback<ContextEntity> sessions = callback();
    service.proxyGet(sessions, URI.create("/agents/sessions/contexts/shop"), new String[] { "g~a" }, ContextEntity.class);
    assertEquals("s2", sessions.calculateResult().iterator().next().getSessionId());
    assertEquals(1, sessions.calculateResult().size());
  }

  /**
   * A local server standing for an agent: it answers 201 with a text and keeps what it received.
   */
  private static HttpServer recordingAgent(final StringBuilder received, final Headers headers) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", new HttpHandler() {
      public void handle(HttpExchange exchange) throws IOException {
        // Each request adds one line "METHOD URI body"; the \A delimiter makes Scanner return the
        // whole body as one token.
        received.append(exchange.getRequestMethod()).append(' ').append(exchange.getRequestURI()).append(' ')
            .append(new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next()).append('\n');
        headers.putAll(exchange.getRequestHeaders());
        byte[] answer = "stored".getBytes(UTF8);
        // The length given matches the bytes written, so the client gets the body "stored" with
        // status 201.
        exchange.sendResponseHeaders(201, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
      }
    });
    server.start();
    return server;
  }

  @Test
  public void putAndPostSendTheirEntityToOneAgentWithoutIdentityToken() throws IOException {
    StringBuilder received = new StringBuilder();
    Headers headers = new Headers();
    HttpServer agent = recordingAgent(received, headers);
    try {
      JerseyResourceServiceClientService service = unsecuredService(WITH_SESSION);
      addAgent("a", "http://127.0.0.1:" + agent.getAddress().getPort());
      // The map is sent as JSON, arriving as {"k":"v"}; the query string is kept in the forwarded
      // URI.
      service.proxyPut(URI.create("/agents/config?x=1"), Collections.singletonMap("k", "v"), "g~a");
      Response response = service.proxyPost(URI.create("/agents/config"), Collections.singletonMap("k", "w"), "g~a");
      assertEquals(201, response.getStatus());
      assertEquals("stored", response.getEntity());
      // The lines also show that the PUT reached the agent before the POST.
      assertEquals("PUT /agents/config?x=1 {\"k\":\"v\"}\nPOST /agents/config {\"k\":\"w\"}\n", received.toString());
      // The plain filter sends no identity token even though the authorizer has a session.
      assertFalse(headers.containsKey("Tc-identity-token"));
    } finally {
      agent.stop(0);
    }
  }

  @Test
  public void inTheSecuredContextRequestsAreSigned() throws Exception {
    StringBuilder received = new StringBuilder();
    Headers headers = new Headers();
    HttpServer agent = recordingAgent(received, headers);
    try {
      String location = "http://127.0.0.1:" + agent.getAddress().getPort();
      // The keychain line maps the agent's location to its secret, in the form "location secret".
      Files.write(new File(CONFIG_DIR, "keychain").toPath(), (location + " agent-secret\n").getBytes(UTF8));
      // Must be set before the filter and service are used; it is reset after each test.
      TMSEnvironmentLoaderListener.TMS_IS_SECURED = true;
      ClientFilter filter = new TMSRequestSecurityClientFilter(new DfltRequestTicketMonitor(), new SecretFileStoreKeyChainAccessor());
      JerseyResourceServiceClientService service = new JerseyResourceServiceClientService(configService,
          new DfltJerseyClientFactory(filter, null), WITH_SESSION);
      addAgent("a", location);
      service.proxyPost(URI.create("/agents/config"), "x", "g~a");
      // In secured mode the session id goes out as the identity token, and the location, a ticket
      // and a signature are added as headers.
      assertEquals("session-1", headers.getFirst("Tc-identity-token"));
      assertEquals(location, headers.getFirst("Alias"));
      assertNotNull(headers.getFirst("Req-ticket"));
      assertNotNull(headers.getFirst("Signature"));
    } finally {
      agent.stop(0);
    }
  }
}
