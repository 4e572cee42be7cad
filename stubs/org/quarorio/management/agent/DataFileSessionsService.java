/*
 * Part of the stand-in agent host (the management agent inside a client application is not part of
 * this code): the sessions service, answering from the data file's web contexts.
 */
package org.quarorio.management.agent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.quarorio.session.management.SessionsService;
import org.quarorio.session.management.resource.ContextEntity;
import org.quarorio.session.management.resource.SessionDetailEntity;
import org.quarorio.session.management.resource.SessionMetaDataEntity;

public class DataFileSessionsService implements SessionsService {

  private final AgentData data;

  public DataFileSessionsService(AgentData data) {
    this.data = data;
  }

  public Collection<SessionMetaDataEntity> getSessionMetaDataEntities(Set<String> sessionIds) {
    return metaData(sessionIds, SessionMetaDataEntity.class);
  }

  public Collection<ContextEntity> getContextEntities(String contextPath) {
    return sessions(contextPath, ContextEntity.class);
  }

  public Collection<SessionDetailEntity> getSessionDetailEntities(String contextPath, String sessionId) {
    return details(contextPath, sessionId, SessionDetailEntity.class);
  }

  /**
   * Removes the session; false when the context holds no such session.
   */
  public synchronized boolean invalidateSession(String contextPath, String sessionId) {
    Map<String, Map<String, String>> sessions = data.contexts.get(contextPath);
    return sessions != null && sessions.remove(sessionId) != null;
  }

  /**
   * The contexts holding one of the sessions (every context for null).
   */
  synchronized <T extends SessionMetaDataEntity> List<T> metaData(Set<String> sessionIds, Class<T> type) {
    List<T> entities = new ArrayList<T>();
    for (Map.Entry<String, Map<String, Map<String, String>>> context : data.contexts.entrySet()) {
      if (sessionIds == null || !Collections.disjoint(sessionIds, context.getValue().keySet())) {
        T entity = newEntity(type);
        entity.setContextPath(context.getKey());
        entities.add(entity);
      }
    }
    return entities;
  }

  synchronized <T extends ContextEntity> List<T> sessions(String contextPath, Class<T> type) {
    List<T> entities = new ArrayList<T>();
    Map<String, Map<String, String>> sessions = data.contexts.get(contextPath);
    if (sessions != null) {
      for (String sessionId : sessions.keySet()) {
        T entity = newEntity(type);
        entity.setContextPath(contextPath);
        entity.setSessionId(sessionId);
        entities.add(entity);
      }
    }
    return entities;
  }

  synchronized <T extends SessionDetailEntity> List<T> details(String contextPath, String sessionId, Class<T> type) {
    List<T> entities = new ArrayList<T>();
    Map<String, Map<String, String>> sessions = data.contexts.get(contextPath);
    Map<String, String> attributes = sessions == null ? null : sessions.get(sessionId);
    if (attributes != null) {
      for (Map.Entry<String, String> attribute : attributes.entrySet()) {
        T entity = newEntity(type);
        entity.setSessionId(sessionId);
        entity.setAttributeName(attribute.getKey());
        entity.setAttributeValue(attribute.getValue());
        entities.add(entity);
      }
    }
    return entities;
  }

  static <T> T newEntity(Class<T> type) {
    try {
      return type.newInstance();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}
