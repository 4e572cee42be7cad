/*
 * Converts between the MonitoredClusters wrapper and a plain list of clusters, so the mapped side
 * can use a bare List.
 */
package com.quarorio.management.config.jaxb.adapters;

import java.util.List;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class MonitoredClustersAdapter extends XmlAdapter<MonitoredClusters, List<Cluster>> {

  @Override
  public List<Cluster> unmarshal(MonitoredClusters v) throws Exception {
    return v.getValue();
  }

  @Override
  public MonitoredClusters marshal(List<Cluster> v) throws Exception {
    MonitoredClusters monitored = new MonitoredClusters();
    monitored.setValue(v);
    return monitored;
  }
}
