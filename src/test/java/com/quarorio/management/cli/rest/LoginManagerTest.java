/*
 * Checks LoginManager's HTTP exchanges against a local server that records each request as method,
 * URI and body. The handler plays the login page: it answers 302 when the form body carries the
 * good password and 403 otherwise. It also hands out a CSRF token header on the /tmc/ page. The
 * recorded order shows that login posts the form and then fetches the base page for the token.
 * Logout is a separate POST.
 */
package com.quarorio.management.cli.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.apache.http.impl.client.HttpClients;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LoginManagerTest {

  private HttpServer server;
  private final List<String> requests = new ArrayList<String>();
  private String base;

  @Before
  public void start() throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/tmc/", new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        // The \A delimiter makes next() return the whole body at once; an empty body yields no
        // token, hence the hasNext check.
        Scanner body = new Scanner(in, "UTF-8").useDelimiter("\\A");
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + (body.hasNext() ? body.next() : ""));
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        if (path.equals("/tmc/login.jsp")) {
          // The request just recorded is the last one in the list, so its form body decides
          // between 302 and 403.
          status = requests.get(requests.size() - 1).contains("password=good") ? 302 : 403;
          exchange.getResponseHeaders().add("Location", "/tmc/");
        } else if (path.equals("/tmc/")) {
          exchange.getResponseHeaders().add(LoginManager.OWASP_CSRFTOKEN, "token-1");
        }
        // A length of -1 sends the status with no body.
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
      }
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @After
  public void stop() {
    server.stop(0);
  }

  @Test
  public void loginReadsTheCsrfTokenAndLogoutPosts() throws IOException {
    // Although the manager is given an API URL below /tmc, the recorded requests go to the login,
    // base and logout paths directly under /tmc.
    LoginManager manager = new LoginManager(HttpClients.createDefault(), "alice", "good", base + "/tmc/api/agents");
    assertEquals("token-1", manager.login());
    manager.logout();
    assertEquals("POST /tmc/login.jsp username=alice&password=good", requests.get(0));
    assertEquals("GET /tmc/ ", requests.get(1));
    assertEquals("POST /tmc/logout ", requests.get(2));
  }

  @Test
  public void forbiddenMeansBadCredentials() throws IOException {
    try {
      new LoginManager(HttpClients.createDefault(), "alice", "bad", base + "/tmc/").login();
      fail();
    } catch (RuntimeException e) {
      assertEquals("Invalid username / password", e.getMessage());
    }
  }
}
