/*
 * Wraps the cluster list in an XML type named monitoredClusters, so its clusters appear as
 * repeated child elements named after the field.
 */
package com.quarorio.management.config.jaxb.adapters;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "monitoredClusters")
public class MonitoredClusters {

  private List<Cluster> cluster;

  public List<Cluster> getValue() {
    return cluster;
  }

  public void setValue(List<Cluster> value) {
    this.cluster = value;
  }

}
