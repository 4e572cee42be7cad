/*
 * Plain mutable holder for one session's agent ID and context path, extending VersionedEntity.
 */
package org.quarorio.session.management.resource;

import org.quarorio.management.resource.VersionedEntity;

public class SessionMetaDataEntity extends VersionedEntity {
  /**
   * Starts as "embedded" until setAgentId replaces it, while contextPath stays null unless set.
   */
  private String agentId = "embedded";
  private String contextPath;

  public String getAgentId() {
    return agentId;
  }

  public void setAgentId(String agentId) {
    this.agentId = agentId;
  }

  public String getContextPath() {
    return contextPath;
  }

  public void setContextPath(String contextPath) {
    this.contextPath = contextPath;
  }
}
