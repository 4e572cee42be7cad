/*
 * Pairs a context path with a session id as a versioned resource. Both fields are set and read
 * through plain accessors with no checks, so either may stay null.
 */
package org.quarorio.session.management.resource;

import org.quarorio.management.resource.VersionedEntity;

/**
 * One session of a web context.
 */
public class ContextEntity extends VersionedEntity {

  private String contextPath;
  private String sessionId;

  public String getContextPath() {
    return contextPath;
  }

  public void setContextPath(String contextPath) {
    this.contextPath = contextPath;
  }

  public String getSessionId() {
    return sessionId;
  }

  public void setSessionId(String sessionId) {
    this.sessionId = sessionId;
  }
}
