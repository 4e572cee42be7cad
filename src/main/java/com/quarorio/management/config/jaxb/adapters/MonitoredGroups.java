package com.quarorio.management.config.jaxb.adapters;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Wraps the group list in an XML type named monitoredGroups, so its groups appear as repeated
 * child elements named after the field.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "monitoredGroups")
public class MonitoredGroups {

  private List<Group> group;

  public List<Group> getValue() {
    return group;
  }

  public void setValue(List<Group> value) {
    this.group = value;
  }
}
