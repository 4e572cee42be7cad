/*
 * Declares the WAN monitoring queries that the REST resource delegates to: cache managers, caches,
 * and per-replica cache statistics. Each query takes the filter sets of the levels above it. A
 * parameter set arrives null when the request supplied no value for it, and failures surface as
 * ServiceExecutionException.
 */
package com.symelia.wan.monitor;

import com.symelia.wan.monitor.resource.CacheManagerEntityV2;
import com.symelia.wan.monitor.resource.ReplicaStatisticsEntityV2;
import com.symelia.wan.monitor.resource.StatisticsEntityV2;

import java.util.Set;

import org.quarorio.management.ServiceExecutionException;
import org.quarorio.management.resource.ResponseEntityV2;

public interface WanMonitorServiceV2 {

  ResponseEntityV2<CacheManagerEntityV2> getCacheManagerEntities(Set<String> cacheManagerNames) throws ServiceExecutionException;

  ResponseEntityV2<StatisticsEntityV2> getCacheEntities(Set<String> cacheManagerNames, Set<String> cacheNames, Set<String> selectedAttributes, Set<String> selectedPrefixes) throws ServiceExecutionException;

  ResponseEntityV2<ReplicaStatisticsEntityV2> getReplicaStatisticEntities(Set<String> cacheManagerNames, Set<String> cacheNames, Set<String> replicas, Set<String> selectedAttributes, Set<String> selectedPrefixes) throws ServiceExecutionException;

}
