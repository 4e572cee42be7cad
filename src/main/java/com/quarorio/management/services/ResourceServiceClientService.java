/*
 * Declares the calls that relay REST requests to monitored agents: the two proxyGet overloads hand
 * results to a callback, one for collections of Representable items and one for a VersionedEntity,
 * while delete, put and post each target one client id.
 */
package com.quarorio.management.services;

import com.quarorio.management.AggregateCallback;
import com.quarorio.management.AggregateCollectionCallback;
import com.quarorio.management.config.Agent;

import java.net.URI;
import java.util.Set;

import javax.ws.rs.core.Response;

import org.quarorio.management.resource.Representable;
import org.quarorio.management.resource.VersionedEntity;

/**
 * Defines the simple protocol this service needs to provide to access resources from a
 * given agent set.
 */
public interface ResourceServiceClientService {
  <RESOURCE extends Representable> void proxyGet(AggregateCollectionCallback<RESOURCE> cb, URI resourcePath, String[] agentIds, Class<RESOURCE> type);

  <RESOURCE extends VersionedEntity> void proxyGet(AggregateCallback<RESOURCE> cb, URI resourcePath, String[] agentIds, Class<RESOURCE> type);

  void proxyDelete(URI resourcePath, String clientId);

  <ENTITY> void proxyPut(URI resourcePath, ENTITY entity, String clientId);

  <ENTITY> Response proxyPost(URI resourcePath, ENTITY entity, String clientId);

  public Set<String> getKnownAgentIds();

  /**
   * Takes a whole Agent even though the parameter is named agentId.
   */
  void addClient(final Agent agentId);
}
