/*
 * Stand-in for the host of the agent-side REST plug-ins (a management agent inside a client
 * application, not part of this code): it loads the ServiceLocator as such a host would and serves
 * the sessions v1/v2 and WAN v2 resources over HTTP, answering from a data file.
 */
package org.quarorio.management.agent;

import com.quarorio.management.resource.services.validator.impl.AggregateEhcacheRequestValidator;
import com.quarorio.management.security.impl.NoSecurityContextAuthorizer;
import com.sun.jersey.api.container.httpserver.HttpServerFactory;
import com.sun.jersey.api.core.ClassNamesResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.api.json.JSONConfiguration;
import com.sun.net.httpserver.HttpServer;
import com.symelia.wan.monitor.WanMonitorResourceServiceImplV2;
import com.symelia.wan.monitor.WanMonitorServiceV2;

import java.io.File;
import java.io.IOException;

import org.quarorio.management.ServiceLocator;
import org.quarorio.management.resource.services.validator.RequestValidator;
import org.quarorio.session.management.SessionsResourceServiceImpl;
import org.quarorio.session.management.SessionsResourceServiceImplV2;
import org.quarorio.session.management.SessionsService;
import org.quarorio.session.management.SessionsServiceV2;

public final class AgentHost {

  private AgentHost() {
  }

  /**
   * Arguments: the data file, then the port (default 9889).
   */
  public static void main(String[] args) throws IOException {
    if (args.length < 1) {
      System.err.println("Usage: AgentHost <data file> [port]");
      System.exit(2);
    }
    HttpServer server = start(AgentData.read(new File(args[0])), args.length > 1 ? Integer.parseInt(args[1]) : 9889);
    System.out.println("Stand-in agent host serving " + args[0] + " at http://localhost:" + server.getAddress().getPort() + "/");
  }

  /**
   * Loads the (one, static) ServiceLocator and starts serving on the port (0: any free one).
   */
  public static HttpServer start(AgentData data, int port) throws IOException {
    DataFileSessionsService sessions = new DataFileSessionsService(data);
    ServiceLocator.load(new ServiceLocator()
        .loadService(RequestValidator.class, new AggregateEhcacheRequestValidator(new NoSecurityContextAuthorizer()))
        .loadService(SessionsService.class, sessions)
        .loadService(SessionsServiceV2.class, new DataFileSessionsServiceV2(sessions))
        .loadService(WanMonitorServiceV2.class, new DataFileWanMonitorService(data)));
    ResourceConfig config = new ClassNamesResourceConfig(SessionsResourceServiceImpl.class, SessionsResourceServiceImplV2.class,
        WanMonitorResourceServiceImplV2.class);
    config.getFeatures().put(JSONConfiguration.FEATURE_POJO_MAPPING, Boolean.TRUE);
    HttpServer server = HttpServerFactory.create("http://localhost:" + port + "/", config);
    server.start();
    return server;
  }
}
