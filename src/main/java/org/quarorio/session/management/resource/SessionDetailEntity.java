/*
 * Carries one attribute's name and value together with the id of the session it belongs to, as a
 * versioned resource. The three strings are set and read independently, with no validation, so any
 * of them may be null when serialised.
 */
package org.quarorio.session.management.resource;

import org.quarorio.management.resource.VersionedEntity;

/**
 * One attribute of a session.
 */
public class SessionDetailEntity extends VersionedEntity {

  private String sessionId;
  private String attributeName;
  private String attributeValue;

  public String getSessionId() {
    return sessionId;
  }

  public void setSessionId(String sessionId) {
    this.sessionId = sessionId;
  }

  public String getAttributeName() {
    return attributeName;
  }

  public void setAttributeName(String attributeName) {
    this.attributeName = attributeName;
  }

  public String getAttributeValue() {
    return attributeValue;
  }

  public void setAttributeValue(String attributeValue) {
    this.attributeValue = attributeValue;
  }
}
