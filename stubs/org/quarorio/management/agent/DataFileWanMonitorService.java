/*
 * Part of the stand-in agent host (the management agent inside a client application is not part of
 * this code): the WAN monitor service, answering from the data file's cache managers.
 */
package org.quarorio.management.agent;

import com.symelia.wan.monitor.WanMonitorServiceV2;
import com.symelia.wan.monitor.resource.CacheManagerEntityV2;
import com.symelia.wan.monitor.resource.ReplicaStatisticsEntityV2;
import com.symelia.wan.monitor.resource.StatisticsEntityV2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.quarorio.management.resource.ResponseEntityV2;

/**
 * A null name set selects every name. Statistics: with neither show nor showPrefix all of them,
 * else those named in show and those starting with a showPrefix.
 */
public class DataFileWanMonitorService implements WanMonitorServiceV2 {

  private final AgentData data;

  public DataFileWanMonitorService(AgentData data) {
    this.data = data;
  }

  public ResponseEntityV2<CacheManagerEntityV2> getCacheManagerEntities(Set<String> cacheManagerNames) {
    List<CacheManagerEntityV2> entities = new ArrayList<CacheManagerEntityV2>();
    for (String cacheManager : data.cacheManagers.keySet()) {
      if (selected(cacheManagerNames, cacheManager)) {
        CacheManagerEntityV2 entity = new CacheManagerEntityV2();
        entity.setName(cacheManager);
        entities.add(entity);
      }
    }
    return DataFileSessionsServiceV2.envelope(entities);
  }

  public ResponseEntityV2<StatisticsEntityV2> getCacheEntities(Set<String> cacheManagerNames, Set<String> cacheNames,
                                                               Set<String> selectedAttributes, Set<String> selectedPrefixes) {
    List<StatisticsEntityV2> entities = new ArrayList<StatisticsEntityV2>();
    for (Map.Entry<String, Map<String, AgentData.Cache>> cacheManager : data.cacheManagers.entrySet()) {
      for (Map.Entry<String, AgentData.Cache> cache : cacheManager.getValue().entrySet()) {
        if (selected(cacheManagerNames, cacheManager.getKey()) && selected(cacheNames, cache.getKey())) {
          entities.add(statistics(new StatisticsEntityV2(), cacheManager.getKey(), cache.getKey(),
              cache.getValue().statistics, selectedAttributes, selectedPrefixes));
        }
      }
    }
    return DataFileSessionsServiceV2.envelope(entities);
  }

  public ResponseEntityV2<ReplicaStatisticsEntityV2> getReplicaStatisticEntities(Set<String> cacheManagerNames, Set<String> cacheNames, Set<String> replicas,
                                                                                 Set<String> selectedAttributes, Set<String> selectedPrefixes) {
    List<ReplicaStatisticsEntityV2> entities = new ArrayList<ReplicaStatisticsEntityV2>();
    for (Map.Entry<String, Map<String, AgentData.Cache>> cacheManager : data.cacheManagers.entrySet()) {
      for (Map.Entry<String, AgentData.Cache> cache : cacheManager.getValue().entrySet()) {
        for (Map.Entry<String, Map<String, Object>> replica : cache.getValue().replicas.entrySet()) {
          if (selected(cacheManagerNames, cacheManager.getKey()) && selected(cacheNames, cache.getKey()) && selected(replicas, replica.getKey())) {
            ReplicaStatisticsEntityV2 entity = new ReplicaStatisticsEntityV2();
            entity.setReplica(replica.getKey());
            entities.add(statistics(entity, cacheManager.getKey(), cache.getKey(), replica.getValue(), selectedAttributes, selectedPrefixes));
          }
        }
      }
    }
    return DataFileSessionsServiceV2.envelope(entities);
  }

  private static boolean selected(Set<String> names, String name) {
    return names == null || names.contains(name);
  }

  private static <T extends StatisticsEntityV2> T statistics(T entity, String cacheManager, String cache, Map<String, Object> statistics,
                                                             Set<String> selectedAttributes, Set<String> selectedPrefixes) {
    Map<String, Object> selected = new LinkedHashMap<String, Object>();
    for (Map.Entry<String, Object> statistic : statistics.entrySet()) {
      if (isSelected(statistic.getKey(), selectedAttributes, selectedPrefixes)) {
        selected.put(statistic.getKey(), statistic.getValue());
      }
    }
    entity.setCacheManagerName(cacheManager);
    entity.setCacheName(cache);
    entity.setStatistics(selected);
    return entity;
  }

  private static boolean isSelected(String name, Set<String> selectedAttributes, Set<String> selectedPrefixes) {
    if (selectedAttributes == null && selectedPrefixes == null) {
      return true;
    }
    if (selectedAttributes != null && selectedAttributes.contains(name)) {
      return true;
    }
    if (selectedPrefixes != null) {
      for (String prefix : selectedPrefixes) {
        if (name.startsWith(prefix)) {
          return true;
        }
      }
    }
    return false;
  }
}
