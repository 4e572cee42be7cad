/*
 * Declares the session-management operations: metadata lookup for a set of session IDs, per-agent
 * listings of contexts and session details, and invalidation of one session, each able to fail
 * with ServiceExecutionException.
 */
package org.quarorio.session.management;

import java.util.Collection;
import java.util.Set;

import org.quarorio.management.ServiceExecutionException;
import org.quarorio.session.management.resource.ContextEntity;
import org.quarorio.session.management.resource.SessionDetailEntity;
import org.quarorio.session.management.resource.SessionMetaDataEntity;

public interface SessionsService {

    Collection<SessionMetaDataEntity> getSessionMetaDataEntities(Set<String> sessionIds) throws ServiceExecutionException;

    Collection<ContextEntity> getContextEntities(String agentId) throws ServiceExecutionException;

    /**
     * Details are narrowed by both agent and session ID.
     */
    Collection<SessionDetailEntity> getSessionDetailEntities(String agentId, String sessionId) throws ServiceExecutionException;

    boolean invalidateSession(String agentId, String sessionId) throws ServiceExecutionException;
}
