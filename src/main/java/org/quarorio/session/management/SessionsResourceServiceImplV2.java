/*
 * Exposes session management over REST under /v2/agents/sessions: listing session metadata,
 * listing context entities for a context path, fetching one session's details, and invalidating a
 * session. Every handler first passes the request URI to the validator and then hands its
 * parameters to the sessions service, returning that service's result as the response. Both
 * collaborators are looked up from ServiceLocator when the resource is constructed, while the URI
 * info is injected by the JAX-RS runtime.
 */
package org.quarorio.session.management;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.quarorio.management.ServiceExecutionException;
import org.quarorio.management.ServiceLocator;
import org.quarorio.management.resource.ResponseEntityV2;
import org.quarorio.management.resource.exceptions.ResourceRuntimeException;
import org.quarorio.management.resource.services.validator.RequestValidator;
import org.quarorio.session.management.resource.ContextEntityV2;
import org.quarorio.session.management.resource.SessionDetailEntityV2;
import org.quarorio.session.management.resource.SessionMetaDataEntityV2;

@Path("/v2/agents/sessions")
public class SessionsResourceServiceImplV2 {

  private final RequestValidator validator = ServiceLocator.locate(RequestValidator.class);
  private final SessionsServiceV2 sessionsService = ServiceLocator.locate(SessionsServiceV2.class);
  /**
   * Filled in by the JAX-RS runtime, so it is only usable inside request handlers, where each
   * validateSafe call reads it.
   */
  @Context
  private UriInfo uriInfo;

  @GET
  @Path("/contexts")
  @Produces(MediaType.APPLICATION_JSON)
  public ResponseEntityV2<SessionMetaDataEntityV2> getSessionMetaDataEntityV2() throws ServiceExecutionException {
    validator.validateSafe(uriInfo);
    // This endpoint takes no path, so the service receives null as its argument.
    return sessionsService.getSessionMetaDataEntities(null);
  }

  /**
   * The ".*" template lets contextPath span slashes, so /contexts/app/shop yields "app/shop".
   */
  @GET
  @Path("/contexts/{contextPath: .*}")
  @Produces(MediaType.APPLICATION_JSON)
  public ResponseEntityV2<ContextEntityV2> getContextEntities(
      @PathParam("contextPath") String contextPath)
      throws ServiceExecutionException {
    validator.validateSafe(uriInfo);
    return sessionsService.getContextEntities(contextPath);
  }

  @GET
  @Path("/details/{contextPath: .*}")
  @Produces(MediaType.APPLICATION_JSON)
  public ResponseEntityV2<SessionDetailEntityV2> getSessionDetailEntities(
      @PathParam("contextPath") String contextPath,
      @QueryParam("sessionId") String sessionId)
      throws ServiceExecutionException {
    validator.validateSafe(uriInfo);

    // A missing sessionId query parameter arrives as null and is rejected with 400; "?sessionId="
    // gives an empty string, which passes this check.
    if(sessionId == null){
      throw new ResourceRuntimeException("sessionId is null", Response.Status.BAD_REQUEST.getStatusCode());
    }
    return sessionsService.getSessionDetailEntities(contextPath, sessionId);
  }

  @DELETE
  @Path("/details/{contextPath: .*}")
  @Produces(MediaType.APPLICATION_JSON)
  public boolean invalidateSession(
      @PathParam("contextPath") String contextPath,
      @QueryParam("sessionId") String sessionId)
      throws ServiceExecutionException {
    validator.validateSafe(uriInfo);

    // Same guard as the GET endpoint, checked before the service is called.
    if(sessionId == null){
      throw new ResourceRuntimeException("sessionId is null", Response.Status.BAD_REQUEST.getStatusCode());
    }
    return sessionsService.invalidateSession(contextPath, sessionId);
  }
}
