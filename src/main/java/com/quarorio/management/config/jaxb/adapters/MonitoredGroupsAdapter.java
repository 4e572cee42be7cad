/*
 * Converts between the MonitoredGroups wrapper and a plain list of groups, so the mapped side can
 * use a bare List.
 */
package com.quarorio.management.config.jaxb.adapters;

import java.util.List;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class MonitoredGroupsAdapter extends XmlAdapter<MonitoredGroups, List<Group>> {

  @Override
  public List<Group> unmarshal(MonitoredGroups v) throws Exception {
    return v.getValue();
  }

  @Override
  public MonitoredGroups marshal(List<Group> v) throws Exception {
    MonitoredGroups monitored = new MonitoredGroups();
    monitored.setValue(v);
    return monitored;
  }
}
