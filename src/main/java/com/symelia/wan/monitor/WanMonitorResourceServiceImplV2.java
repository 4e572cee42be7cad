/*
 * Answers JSON GET requests under /v2/agents/wan for cache managers, their caches and cache
 * replicas by turning the request URI into filter sets and passing them to WanMonitorServiceV2.
 * Each handler validates the URI first, then reads the names matrix parameter of deeper path
 * segments and the show and showPrefix query parameters through the injected UriInfo. Any filter
 * the client left out reaches the service as null.
 */
package com.symelia.wan.monitor;

import com.symelia.wan.monitor.resource.CacheManagerEntityV2;
import com.symelia.wan.monitor.resource.ReplicaStatisticsEntityV2;
import com.symelia.wan.monitor.resource.StatisticsEntityV2;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.PathSegment;
import javax.ws.rs.core.UriInfo;

import org.quarorio.management.ServiceExecutionException;
import org.quarorio.management.ServiceLocator;
import org.quarorio.management.resource.ResponseEntityV2;
import org.quarorio.management.resource.services.validator.RequestValidator;

@Path("/v2/agents/wan")
public class WanMonitorResourceServiceImplV2 {

  private final RequestValidator validator;
  private final WanMonitorServiceV2 wanService;

  /**
   * Both collaborators are resolved through ServiceLocator once, when the resource is constructed,
   * not on each request.
   */
  public WanMonitorResourceServiceImplV2() {
    this.validator = ServiceLocator.locate(RequestValidator.class);
    this.wanService = ServiceLocator.locate(WanMonitorServiceV2.class);
  }

  /**
   * JAX-RS injects this after construction, so the constructor cannot use it.
   */
  @Context
  private UriInfo uriInfo;

  @GET
  @Path("/cacheManagers")
  @Produces(MediaType.APPLICATION_JSON)
  public ResponseEntityV2<CacheManagerEntityV2> getCacheManagerEntities() throws ServiceExecutionException {
    // Validation runs before any path segment or query parameter is read.
    validator.validateSafe(uriInfo);
    Set<String> cacheManagerNames = getFilterSet(3);
    return wanService.getCacheManagerEntities(cacheManagerNames);
  }

  @GET
  @Path("/cacheManagers/caches")
  @Produces(MediaType.APPLICATION_JSON)
  public ResponseEntityV2<StatisticsEntityV2> getCacheEntities() throws ServiceExecutionException {
    validator.validateSafe(uriInfo);
    Set<String> cacheManagerNames = getFilterSet(3);
    // Index 4 is the caches segment, one level below the cacheManagers segment read at index 3.
    Set<String> cacheNames = getFilterSet(4);
    Set<String> selectedAttributes = getSelectedAttributes();
    Set<String> selectedPrefixes = getSelectedPrefixes();
    return wanService.getCacheEntities(cacheManagerNames, cacheNames, selectedAttributes, selectedPrefixes);
  }

  @GET
  @Path("/cacheManagers/caches/replicas")
  @Produces(MediaType.APPLICATION_JSON)
  public ResponseEntityV2<ReplicaStatisticsEntityV2> getReplicaStatisticEntities() throws ServiceExecutionException {
    validator.validateSafe(uriInfo);
    Set<String> cacheManagerNames = getFilterSet(3);
    Set<String> cacheNames = getFilterSet(4);
    // Index 5 is the replicas segment, so replica names are filtered the same way as cache and
    // cache manager names.
    Set<String> replicas = getFilterSet(5);
    Set<String> selectedAttributes = getSelectedAttributes();
    Set<String> selectedPrefixes = getSelectedPrefixes();
    return wanService.getReplicaStatisticEntities(cacheManagerNames, cacheNames, replicas, selectedAttributes, selectedPrefixes);
  }

  // Comma-separated "names" matrix parameter of the path segment at the given index, or null if absent.
  private Set<String> getFilterSet(int paramIndex) {
    // Indexes count from the base URI, so for v2/agents/wan/cacheManagers;names=a,b/caches index 3
    // yields {a, b}. Splitting does not trim, so names=a, b gives a and " b", and repeated names
    // collapse into one set entry.
    String names = uriInfo.getPathSegments().get(paramIndex).getMatrixParameters().getFirst("names");
    return names == null ? null : new HashSet<>(Arrays.asList(names.split(",")));
  }

  /**
   * Collects every repeated show value, so ?show=hits&show=misses gives {hits, misses}, while a
   * request with no show parameter gives null.
   */
  private Set<String> getSelectedAttributes() {
    MultivaluedMap<String, String> qParams = uriInfo.getQueryParameters();
    List<String> attrs = qParams.get("show");
    return attrs == null || attrs.isEmpty() ? null : new HashSet<>(attrs);
  }

  /**
   * Works like getSelectedAttributes, but reads the showPrefix query parameter.
   */
  private Set<String> getSelectedPrefixes() {
    MultivaluedMap<String, String> qParams = uriInfo.getQueryParameters();
    List<String> attrs = qParams.get("showPrefix");
    return attrs == null || attrs.isEmpty() ? null : new HashSet<>(attrs);
  }
}
