/*
 * Works with the "ids" matrix parameter on the first path segment of a request. buildAgentIds
 * splits its value on commas, for example ";ids=a,b" becomes ["a","b"]; a null or blank value
 * gives null, and entries are not trimmed. cleanURI removes the ";ids=..." text from the path, so
 * "agents;ids=a,b/info" becomes "agents/info".
 */
package com.quarorio.management.resource.services.impl;

import javax.ws.rs.core.PathSegment;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.quarorio.management.resource.services.Utils;

public final class ResourceServiceUtils {
  public static final String AGENT_IDS_KEY = "ids";

  public static String[] buildAgentIds(UriInfo info) {
    String agentIds = info.getPathSegments().get(0).getMatrixParameters().getFirst( AGENT_IDS_KEY );

    return Utils.trimToNull(agentIds) == null?null:agentIds.split( "," );
  }

  public static UriBuilder cleanURI(UriInfo info) {
    String path = info.getPath();
    String agentIds = info.getPathSegments().get(0).getMatrixParameters().getFirst( AGENT_IDS_KEY );

    if(agentIds!=null) {
      path = path.replace(String.format( ";%s=%s", AGENT_IDS_KEY, agentIds ), "");
    }
    return UriBuilder.fromPath( path );
  }

}
