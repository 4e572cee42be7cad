package com.symelia.wan.monitor.resource;

import org.quarorio.management.resource.VersionedEntity;

/**
 * A cache manager whose caches replicate over the WAN.
 */
public class CacheManagerEntityV2 extends VersionedEntity {

  private String name;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }
}
