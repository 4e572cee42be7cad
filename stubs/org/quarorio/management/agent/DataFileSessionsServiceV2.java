/*
 * Part of the stand-in agent host (the management agent inside a client application is not part of
 * this code): the v2 sessions service, the v1 stand-in's answers in the v2 envelope.
 */
package org.quarorio.management.agent;

import java.util.Collection;
import java.util.Set;

import org.quarorio.management.resource.ResponseEntityV2;
import org.quarorio.session.management.SessionsServiceV2;
import org.quarorio.session.management.resource.ContextEntityV2;
import org.quarorio.session.management.resource.SessionDetailEntityV2;
import org.quarorio.session.management.resource.SessionMetaDataEntityV2;

public class DataFileSessionsServiceV2 implements SessionsServiceV2 {

  private final DataFileSessionsService sessions;

  public DataFileSessionsServiceV2(DataFileSessionsService sessions) {
    this.sessions = sessions;
  }

  public ResponseEntityV2<SessionMetaDataEntityV2> getSessionMetaDataEntities(Set<String> sessionIds) {
    return envelope(sessions.metaData(sessionIds, SessionMetaDataEntityV2.class));
  }

  public ResponseEntityV2<ContextEntityV2> getContextEntities(String contextPath) {
    return envelope(sessions.sessions(contextPath, ContextEntityV2.class));
  }

  public ResponseEntityV2<SessionDetailEntityV2> getSessionDetailEntities(String contextPath, String sessionId) {
    return envelope(sessions.details(contextPath, sessionId, SessionDetailEntityV2.class));
  }

  public boolean invalidateSession(String contextPath, String sessionId) {
    return sessions.invalidateSession(contextPath, sessionId);
  }

  static <T> ResponseEntityV2<T> envelope(Collection<T> entities) {
    ResponseEntityV2<T> envelope = new ResponseEntityV2<T>();
    envelope.setEntities(entities);
    return envelope;
  }
}
