/*
 * Before each test an HTTP agent host is started on a free port over the example JSON data, and it
 * is stopped after the test. Each check sends a GET to a WAN v2 path and compares the whole
 * response body, as an exact string, with the expected JSON, so the order of entities and of
 * statistic keys counts. Matrix parameters narrow a path segment by name, and query parameters
 * pick which statistics are shown.
 */
package com.symelia.wan.monitor;

import static org.junit.Assert.assertEquals;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.WebResource;
import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.quarorio.management.agent.AgentData;
import org.quarorio.management.agent.AgentHost;

/**
 * The WAN v2 resource as the stand-in agent host serves it: names on each path segment, show and
 * showPrefix picking statistics, an absent filter meaning all.
 */
public class WanMonitorResourceServiceImplV2Test {

  private HttpServer host;
  private String wan;

  @Before
  public void start() throws Exception {
    // Port 0 lets the operating system choose a free port, and the next line reads back the port
    // that was actually bound.
    host = AgentHost.start(AgentData.read(new File("stubs/org/quarorio/management/agent/example-agent-data.json")), 0);
    wan = "http://localhost:" + host.getAddress().getPort() + "/v2/agents/wan/";
  }

  @After
  public void stop() {
    // The argument 0 means the server waits no seconds for exchanges still running before it stops
    // and releases the port.
    host.stop(0);
  }

  /**
   * The base URL ends with "/", so paths are given without a leading slash. A GET for String.class
   * makes the Jersey client throw on a non-2xx status, so a failed request fails the test.
   */
  private String get(String path) {
    WebResource resource = Client.create().resource(wan + path);
    return resource.get(String.class);
  }

  @Test
  public void cacheManagersAllOrByName() {
    assertEquals("{\"entities\":[{\"name\":\"cm1\"},{\"name\":\"cm2\"}]}", get("cacheManagers"));
    // The unknown name cmX is dropped quietly rather than rejected, so only cm2 comes back.
    assertEquals("{\"entities\":[{\"name\":\"cm2\"}]}", get("cacheManagers;names=cm2,cmX"));
  }

  @Test
  public void cachesByNameOnEitherSegmentWithSelectedStatistics() {
    // Giving show twice builds the set {hits, misses}, so the orders cache keeps only those two of
    // its statistics.
    assertEquals("{\"entities\":[{\"cacheManagerName\":\"cm1\",\"cacheName\":\"orders\",\"statistics\":{\"hits\":120,\"misses\":8}}]}",
        get("cacheManagers;names=cm1/caches;names=orders?show=hits&show=misses"));
    // With neither show nor showPrefix, every statistic of the cache is returned.
    assertEquals("{\"entities\":[{\"cacheManagerName\":\"cm2\",\"cacheName\":\"sessions\",\"statistics\":{\"hits\":9,\"misses\":4,\"putCount\":13,\"queueSize\":1}}]}",
        get("cacheManagers;names=cm2/caches"));
    // The two filters combine as a union: the prefix put keeps putCount, and show adds queueSize.
    assertEquals("{\"entities\":[{\"cacheManagerName\":\"cm1\",\"cacheName\":\"customers\",\"statistics\":{\"putCount\":6,\"queueSize\":0}}]}",
        get("cacheManagers/caches;names=customers?showPrefix=put&show=queueSize"));
    // show matches whole names only, so "put" selects nothing. The cache is still listed, with an
    // empty statistics object.
    assertEquals("{\"entities\":[{\"cacheManagerName\":\"cm1\",\"cacheName\":\"customers\",\"statistics\":{}}]}",
        get("cacheManagers/caches;names=customers?show=put"));
  }

  @Test
  public void replicasByName() {
    // Filtering on replica r1 across every cache manager and cache gives one entity for each cache
    // that has an r1 replica, in data order.
    assertEquals("{\"entities\":[{\"cacheManagerName\":\"cm1\",\"cacheName\":\"orders\",\"statistics\":{\"lag\":15},\"replica\":\"r1\"},"
        + "{\"cacheManagerName\":\"cm1\",\"cacheName\":\"customers\",\"statistics\":{\"lag\":0},\"replica\":\"r1\"}]}",
        get("cacheManagers/caches/replicas;names=r1?show=lag"));
    // The prefix "queue" keeps only queueSize from replica r2's statistics.
    assertEquals("{\"entities\":[{\"cacheManagerName\":\"cm1\",\"cacheName\":\"orders\",\"statistics\":{\"queueSize\":0},\"replica\":\"r2\"}]}",
        get("cacheManagers;names=cm1/caches;names=orders/replicas;names=r2?showPrefix=queue"));
  }
}
