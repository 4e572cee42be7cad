/*
 * Holds the statistics of one named cache of a named cache manager, as a map from statistic name
 * to value, through bean-style getters and setters.
 */
package com.symelia.wan.monitor.resource;

import java.util.Map;

import org.quarorio.management.resource.VersionedEntity;

/**
 * The selected statistics of one cache of a cache manager, by statistic name.
 */
public class StatisticsEntityV2 extends VersionedEntity {

  private String cacheManagerName;
  private String cacheName;
  /**
   * Values are plain Objects, so each statistic keeps whatever type it was read as. The map is
   * null until it is set.
   */
  private Map<String, Object> statistics;

  public String getCacheManagerName() {
    return cacheManagerName;
  }

  public void setCacheManagerName(String cacheManagerName) {
    this.cacheManagerName = cacheManagerName;
  }

  public String getCacheName() {
    return cacheName;
  }

  public void setCacheName(String cacheName) {
    this.cacheName = cacheName;
  }

  public Map<String, Object> getStatistics() {
    return statistics;
  }

  public void setStatistics(Map<String, Object> statistics) {
    this.statistics = statistics;
  }
}
