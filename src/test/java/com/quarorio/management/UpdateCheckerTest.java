/*
 * Tests UpdateChecker in three cases: its URL system property points at a local HTTP server, is
 * unset, or points at a closed port. Each test then reads what the checker wrote to System.err.
 * captureLog swaps System.err for an in-memory stream before each test. restore puts it back and
 * clears the property, so no test leaks into the next. run() is called directly on the current
 * thread, so the log is complete as soon as it returns.
 */
package com.quarorio.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class UpdateCheckerTest {

  private final ByteArrayOutputStream log = new ByteArrayOutputStream();
  private PrintStream oldErr;

  @Before
  public void captureLog() {
    oldErr = System.err;
    System.setErr(new PrintStream(log, true));
  }

  @After
  public void restore() {
    System.setErr(oldErr);
    System.clearProperty(UpdateChecker.UPDATE_CHECK_URL_PROPERTY);
  }

  @Test
  public void asksTheUpdateServerAndLogsItsAnswer() throws IOException {
    final StringBuilder asked = new StringBuilder();
    // Port 0 lets the OS choose a free port; the real one is read back from getAddress to build
    // the URL.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/check", new HttpHandler() {
      public void handle(HttpExchange exchange) throws IOException {
        asked.append(exchange.getRequestURI());
        byte[] answer = "version 9.9 is out".getBytes("UTF-8");
        exchange.sendResponseHeaders(200, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
      }
    });
    server.start();
    try {
      String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/check";
      System.setProperty(UpdateChecker.UPDATE_CHECK_URL_PROPERTY, url);
      new UpdateChecker(false).run();
      // The checker appends the licensed flag as a query on the configured path; it is false here,
      // as passed to the constructor.
      assertEquals("/check?licensed=false", asked.toString());
      assertTrue(log.toString(), log.toString().contains("Update check answer from " + url + " : HTTP 200 version 9.9 is out"));
    } finally {
      server.stop(0);
    }
  }

  @Test
  public void withoutAnUpdateServerNothingIsAsked() {
    new UpdateChecker(false).run();
    assertTrue(log.toString(), log.toString().contains("Update check skipped: no update server set"));
  }

  @Test
  public void anUnreachableServerIsLoggedNotThrown() throws IOException {
    // Binding to port 0 and closing at once yields a port that was just free, so connecting to it
    // should be refused.
    ServerSocket free = new ServerSocket(0);
    int port = free.getLocalPort();
    free.close();
    System.setProperty(UpdateChecker.UPDATE_CHECK_URL_PROPERTY, "http://127.0.0.1:" + port + "/check");
    new UpdateChecker(false).run();
    assertTrue(log.toString(), log.toString().contains("Update check failed"));
  }
}
