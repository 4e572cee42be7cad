/*
 * Adds no members of its own and only takes on the RemoteAgentEndpoint contract.
 */
package org.quarorio.session.management;

import org.quarorio.management.l1bridge.RemoteAgentEndpoint;

public interface SessionsServiceMBean extends RemoteAgentEndpoint {
}
