/*
 * Exposes HTTP JSON endpoints under /agents/sessions for listing session contexts, reading session
 * details and invalidating a session. Each handler first passes the request URI to the validator,
 * then hands its path and query values to SessionsService and returns that result unchanged. The
 * two detail endpoints need a sessionId query parameter and answer 400 when it is absent.
 */
package org.quarorio.session.management;

import java.util.Collection;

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
import org.quarorio.management.resource.exceptions.ResourceRuntimeException;
import org.quarorio.management.resource.services.validator.RequestValidator;
import org.quarorio.session.management.resource.ContextEntity;
import org.quarorio.session.management.resource.SessionDetailEntity;
import org.quarorio.session.management.resource.SessionMetaDataEntity;

@Path("/agents/sessions")
public class SessionsResourceServiceImpl {

  /**
   * Both services are looked up once, when the instance is built, through ServiceLocator rather
   * than JAX-RS injection.
   */
  private final RequestValidator validator = ServiceLocator.locate(RequestValidator.class);
  private final SessionsService sessionsService = ServiceLocator.locate(SessionsService.class);

  /**
   * JAX-RS injects this per request; every handler validates it before touching the service.
   */
  @Context
  private UriInfo uriInfo;

  @GET
  @Path("/contexts")
  @Produces(MediaType.APPLICATION_JSON)
  public Collection<SessionMetaDataEntity> getSessionMetaDataEntity() throws ServiceExecutionException {
    validator.validateSafe(uriInfo);
    // This endpoint takes no context path, so null is passed as the argument.
    return sessionsService.getSessionMetaDataEntities(null);
  }

  /**
   * The .* template lets contextPath span slashes, so /contexts/app/sub yields "app/sub".
   */
  @GET
  @Path("/contexts/{contextPath: .*}")
  @Produces(MediaType.APPLICATION_JSON)
  public Collection<ContextEntity> getContextEntities(@PathParam("contextPath") String contextPath) throws ServiceExecutionException {
    validator.validateSafe(uriInfo);
    return sessionsService.getContextEntities(contextPath);
  }

  @GET
  @Path("/details/{contextPath: .*}")
  @Produces(MediaType.APPLICATION_JSON)
  public Collection<SessionDetailEntity> getSessionDetailEntities(@PathParam("contextPath") String contextPath, @QueryParam("sessionId") String sessionId) throws ServiceExecutionException {
    validator.validateSafe(uriInfo);
    // A missing query parameter arrives as null, but "?sessionId=" gives an empty string and
    // passes this check.
    if (sessionId == null) {
      throw new ResourceRuntimeException("sessionId is null", Response.Status.BAD_REQUEST.getStatusCode());
    }
    return sessionsService.getSessionDetailEntities(contextPath, sessionId);
  }

  /**
   * Same path as the detail GET; the service's boolean is returned as the response body.
   */
  @DELETE
  @Path("/details/{contextPath: .*}")
  @Produces(MediaType.APPLICATION_JSON)
  public boolean invalidateSession(@PathParam("contextPath") String contextPath, @QueryParam("sessionId") String sessionId) throws ServiceExecutionException {
    validator.validateSafe(uriInfo);
    if (sessionId == null) {
      throw new ResourceRuntimeException("sessionId is null", Response.Status.BAD_REQUEST.getStatusCode());
    }
    return sessionsService.invalidateSession(contextPath, sessionId);
  }

}
