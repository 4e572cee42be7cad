/*
 * Adds no members; its whole contract comes from RemoteAgentEndpoint.
 */
package com.symelia.wan.monitor;

import org.quarorio.management.l1bridge.RemoteAgentEndpoint;

public interface RemoteAgentV2MBean extends RemoteAgentEndpoint {
}
