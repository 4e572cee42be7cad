/*
 * Declares the v2 session-management operations: session metadata for a set of session ids, the
 * contexts of one agent, the attributes of one session, and invalidating a session. Each lookup
 * returns its entities wrapped in a ResponseEntityV2, and every call can fail with
 * ServiceExecutionException.
 */
package org.quarorio.session.management;

import java.util.Set;

import org.quarorio.management.ServiceExecutionException;
import org.quarorio.management.resource.ResponseEntityV2;
import org.quarorio.session.management.resource.ContextEntityV2;
import org.quarorio.session.management.resource.SessionDetailEntityV2;
import org.quarorio.session.management.resource.SessionMetaDataEntityV2;

/**
 * SessionsService for the v2 API: the same operations, each answer in the v2 envelope.
 */
public interface SessionsServiceV2 {

  ResponseEntityV2<SessionMetaDataEntityV2> getSessionMetaDataEntities(Set<String> sessionIds) throws ServiceExecutionException;

  ResponseEntityV2<ContextEntityV2> getContextEntities(String agentId) throws ServiceExecutionException;

  ResponseEntityV2<SessionDetailEntityV2> getSessionDetailEntities(String agentId, String sessionId) throws ServiceExecutionException;

  boolean invalidateSession(String agentId, String sessionId) throws ServiceExecutionException;
}
