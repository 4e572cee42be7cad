/*
 * Proxies resource calls to the monitored agents. A map holds one Jersey client per agent id,
 * filled from the ConfigService at construction and kept in step by update notifications. Every
 * proxy method goes through resource(), which builds the agent URL and adds the caller's Shiro
 * session id as the identity token header. The two proxyGet overloads gather results and errors
 * per agent into a callback, while delete, put and post target a single agent and let errors
 * propagate.
 */
package com.quarorio.management.services.impl;

import com.quarorio.management.AgentsUtils;
import com.quarorio.management.AggregateCallback;
import com.quarorio.management.AggregateCollectionCallback;
import com.quarorio.management.config.Agent;
import com.quarorio.management.security.Authorizer;
import com.quarorio.management.security.web.shiro.TMSEnvironmentLoaderListener;
import com.quarorio.management.services.ConfigService;
import com.quarorio.management.services.JerseyClientFactory;
import com.quarorio.management.services.ResourceServiceClientService;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.api.json.JSONConfiguration;

import java.lang.reflect.Array;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.quarorio.management.resource.Representable;
import org.quarorio.management.resource.VersionedEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Proxies resource calls to the monitored agents through one Jersey client per agent. It observes
 * the ConfigService, so an agent's client follows that agent being added, changed or deleted.
 */
public final class JerseyResourceServiceClientService implements ResourceServiceClientService, Observer {

  private static final Logger LOG = LoggerFactory.getLogger(JerseyResourceServiceClientService.class);
  /**
   * This header name matches the one LicensedIdentityAsserter reads on the agent side.
   */
  private static final String IDENTITY_TOKEN_HEADER = "tc-identity-token";

  private final JerseyClientFactory clientFactory;
  private final Authorizer authorizer;
  /**
   * The map is concurrent because observer updates and proxy lookups work on it independently.
   */
  private final Map<String, Client> clients = new ConcurrentHashMap<String, Client>();

  public JerseyResourceServiceClientService(ConfigService configService, JerseyClientFactory clientFactory, Authorizer authorizer) {
    this.clientFactory = clientFactory;
    this.authorizer = authorizer;
    // Registering before the loop means a change made while the existing agents load is not lost.
    // An agent seen twice is simply replaced by the later put.
    configService.registerObserver(this);
    // the configs loaded before this observer was registered
    for (Agent agent : configService.getAgents()) {
      addClient(agent);
    }
  }

  /**
   * A Config tells the id of an agent it added, changed or deleted.
   */
  public void update(Observable config, Object agentId) {
    // A null agent means the id was deleted, so its client is dropped. Otherwise the client is
    // rebuilt, because put replaces any old one.
    Agent agent = ((com.quarorio.management.config.Config) config).getAgent((String) agentId);
    if (agent == null) {
      clients.remove(agentId);
    } else {
      addClient(agent);
    }
  }

  public void addClient(final Agent agent) {
    URI baseUri;
    try {
      // A TSA agent may list several locations, and the first valid one returned by AgentsUtils is
      // used. Other agents use their single location.
      baseUri = (agent.getType() == Agent.TYPE.TSA ? AgentsUtils.checkTsaAgentLocationsAndReturnFirstValidOne(agent)
          : new URL(agent.getAgentLocation())).toURI();
    } catch (MalformedURLException | URISyntaxException e) {
      LOG.warn("No client for agent " + agent.getId() + ": invalid location " + agent.getAgentLocation());
      // On an invalid location no client is stored, and an existing client for the same id stays
      // unchanged.
      return;
    }
    ClientConfig clientConfig = new DefaultClientConfig();
    clientConfig.getFeatures().put(JSONConfiguration.FEATURE_POJO_MAPPING, Boolean.TRUE);
    // The base URI is kept in the client's properties, and resource() reads it back from there.
    clientConfig.getProperties().put(JerseyClientFactory.CLIENT_BASE_URI, baseUri);
    // The secured flag comes from TMSEnvironmentLoaderListener and is passed for the client
    // factory to read.
    clientConfig.getProperties().put(JerseyClientFactory.SECURITY_ENABLED, TMSEnvironmentLoaderListener.TMS_IS_SECURED);
    clients.put(agent.getId(), clientFactory.createClient(clientConfig));
  }

  public Set<String> getKnownAgentIds() {
    // The keys are copied into a snapshot, so callers iterating it see no later adds or removes.
    return Collections.unmodifiableSet(new HashSet<String>(clients.keySet()));
  }

  /**
   * Each agent answers a JSON array of RESOURCE; null agentIds asks every known agent.
   */
  public <RESOURCE extends Representable> void proxyGet(AggregateCollectionCallback<RESOURCE> cb, URI resourcePath, String[] agentIds, Class<RESOURCE> type) {
    @SuppressWarnings("unchecked")
    Class<RESOURCE[]> arrayType = (Class<RESOURCE[]>) Array.newInstance(type, 0).getClass();
    for (String agentId : agentIdsOrAll(agentIds)) {
      try {
        // An unknown agent makes resource() throw AgentNotAvailableException, which is unchecked
        // because resource() declares no throws. It is caught here, so the remaining agents are
        // still asked.
        cb.addResponses(Arrays.asList(resource(resourcePath, agentId).get(arrayType)));
      } catch (RuntimeException e) {
        cb.addException(e);
      }
    }
  }

  public <RESOURCE extends VersionedEntity> void proxyGet(AggregateCallback<RESOURCE> cb, URI resourcePath, String[] agentIds, Class<RESOURCE> type) {
    for (String agentId : agentIdsOrAll(agentIds)) {
      try {
        cb.addResponse(resource(resourcePath, agentId).get(type));
      } catch (RuntimeException e) {
        cb.addException(e);
      }
    }
  }

  public void proxyDelete(URI resourcePath, String clientId) {
    // Unlike proxyGet, failures here, including an unknown agent, reach the caller.
    resource(resourcePath, clientId).delete();
  }

  public <ENTITY> void proxyPut(URI resourcePath, ENTITY entity, String clientId) {
    resource(resourcePath, clientId).type(MediaType.APPLICATION_JSON_TYPE).put(entity);
  }

  public <ENTITY> Response proxyPost(URI resourcePath, ENTITY entity, String clientId) {
    ClientResponse response = resource(resourcePath, clientId).type(MediaType.APPLICATION_JSON_TYPE).post(ClientResponse.class, entity);
    // The agent's status, content type and body, read fully as a String, are copied into a JAX-RS
    // Response for the caller.
    return Response.status(response.getStatus()).entity(response.getEntity(String.class)).type(response.getType()).build();
  }

  private Iterable<String> agentIdsOrAll(String[] agentIds) {
    // A null array means every known agent. An empty array means none.
    return agentIds == null ? getKnownAgentIds() : Arrays.asList(agentIds);
  }

  /**
   * The agent's base URI plus the path and query of resourcePath, asking for JSON, with the
   * caller's session id as identity token when there is one.
   */
  private WebResource.Builder resource(URI resourcePath, String agentId) {
    Client client = clients.get(agentId);
    if (client == null) {
      throw new AgentNotAvailableException("Unknown agent: " + agentId);
    }
    URI baseUri = (URI) client.getProperties().get(JerseyClientFactory.CLIENT_BASE_URI);
    URI uri = UriBuilder.fromUri(baseUri).path(resourcePath.getRawPath()).replaceQuery(resourcePath.getRawQuery()).build();
    WebResource.Builder builder = client.resource(uri).accept(MediaType.APPLICATION_JSON_TYPE);
    String sessionId = authorizer.getSessionId();
    // Without a session, for example in the unsecured context where getSessionId is null, the
    // header is left out.
    if (sessionId != null) {
      builder = builder.header(IDENTITY_TOKEN_HEADER, sessionId);
    }
    return builder;
  }
}
