/*
 * Exposes the agent and group configuration as JSON endpoints under /config. Every handler reads
 * the caller's principal from the Authorizer and passes it with the request data to the
 * ConfigService, which does the actual lookup or change. Group endpoints turn the service's
 * boolean result into a status code. Agent writes check name, groupId and agentLocation in that
 * order, then call the service and, if it reports a change, persist with saveConfig. A persistence
 * failure becomes a 500 response carrying the exception message.
 */
package com.quarorio.management.config.resource.services;

import static javax.ws.rs.core.Response.Status.BAD_REQUEST;
import static javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR;

import com.quarorio.management.AgentsUtils;
import com.quarorio.management.config.Agent;
import com.quarorio.management.security.Authorizer;
import com.quarorio.management.services.ConfigService;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.quarorio.management.ServiceExecutionException;
import org.quarorio.management.ServiceLocator;
import org.quarorio.management.resource.exceptions.ResourceRuntimeException;
import org.quarorio.management.resource.services.Utils;

@Path(value = "/config")
public final class ConfigResourceService {

  private static final Logger LOG = LoggerFactory.getLogger(ConfigResourceService.class);

  /**
   * Injected by JAX-RS for the current request; only addAgent uses it, to build the Location
   * header.
   */
  @Context
  private UriInfo info;
  private final ConfigService configSvc;
  private final Authorizer authorizer;

  /**
   * Both services are looked up once, here, so they must already be registered with the
   * ServiceLocator when JAX-RS creates this resource.
   */
  public ConfigResourceService() {
    this.configSvc = ServiceLocator.locate(ConfigService.class);
    this.authorizer = ServiceLocator.locate(Authorizer.class);
  }

  @Deprecated
  @POST
  public void save() {
    // A ServiceExecutionException is rethrown as a ResourceRuntimeException carrying status 500.
    try {
      configSvc.saveConfig(authorizer.getPrincipal());
    } catch (ServiceExecutionException see) {
      throw new ResourceRuntimeException("Error saving config", see, INTERNAL_SERVER_ERROR.getStatusCode());
    }
  }

  @GET
  @Path("/groups/{groupId}")
  @Produces(MediaType.APPLICATION_JSON)
  public Collection<Agent> getAgents(@PathParam("groupId") String groupId) {
    return configSvc.getAgentsByGroup(groupId, authorizer.getPrincipal());
  }

  @GET
  @Path("/groups")
  @Produces(MediaType.APPLICATION_JSON)
  public Collection<String> getGroups() {
    return configSvc.getGroups(authorizer.getPrincipal());
  }

  @PUT
  @Path("/groups/{groupId}")
  @Produces(MediaType.APPLICATION_JSON)
  public Response addGroup(@PathParam("groupId") String groupId) {
    boolean added = configSvc.addGroup(groupId, authorizer.getPrincipal());

    // The service's boolean decides the status: true gives 200 and false gives 409.
    if (added) {
      return Response.status(Response.Status.OK).entity("Group created.").build();
    } else {
      return Response.status(Response.Status.CONFLICT).entity("Group already exists.").build();
    }
  }

  @PUT
  @Path("/groups/{oldGroupId}/{newGroupId}")
  @Produces(MediaType.APPLICATION_JSON)
  public Response editGroup(@PathParam("oldGroupId") String oldGroupId, @PathParam("newGroupId") String newGroupId) {
    boolean renamed = configSvc.renameGroup(oldGroupId, newGroupId, authorizer.getPrincipal());

    // A false result gives 409, and one message covers both causes, because the boolean does not
    // say which one applied.
    if (renamed) {
      return Response.status(Response.Status.OK).entity("Group renamed.").build();
    } else {
      return Response.status(Response.Status.CONFLICT).entity("Group source group does not exist or destination group already exists.").build();
    }
  }

  @DELETE
  @Path("/groups/{groupId}")
  @Produces(MediaType.APPLICATION_JSON)
  public Response deleteGroup(@PathParam("groupId") String groupId) {
    boolean deleted = configSvc.deleteGroup(groupId, authorizer.getPrincipal());

    // A false result gives 404, whether the group is missing or still has agents.
    if (deleted) {
      return Response.status(Response.Status.OK).entity("Group deleted.").build();
    } else {
      return Response.status(Response.Status.NOT_FOUND).entity("Group does not exist or is not empty.").build();
    }
  }

  @GET
  @Path("/agents")
  @Produces(MediaType.APPLICATION_JSON)
  public Collection<Agent> getAgents() {
    // Collects agents across all of the caller's groups: one getGroups call, then one
    // getAgentsByGroup call per group, concatenated in group order. No groups yields an empty
    // list, and nothing removes an agent that appears under two groups.
    List<Agent> agents = new ArrayList<Agent>();
    Collection<String> groups = configSvc.getGroups(authorizer.getPrincipal());

    for (String groupId : groups) {
      Collection<Agent> agentsByGroup = configSvc.getAgentsByGroup(groupId, authorizer.getPrincipal());
      agents.addAll(agentsByGroup);
    }

    return agents;
  }

  @POST
  @Path( "/agents" )
  @Consumes( {MediaType.APPLICATION_JSON} )
  public Response addAgent(Agent agent) {
    agent.setUsername( authorizer.getPrincipal() );
    ResponseBuilder responseBuilder;
    isValidAgentLocation(agent);

    // The checks run in order and the first failure wins; for example, a body with neither name
    // nor groupId is reported only as missing its name.
    if (Utils.trimToNull( agent.getName() ) == null) {
      responseBuilder = Response.status( BAD_REQUEST ).entity( "Invalid agent representation: Missing name." );
    } else if (Utils.trimToNull( agent.getGroupId() ) == null) {
      responseBuilder = Response.status( BAD_REQUEST ).entity( "Invalid agent representation: Missing groupId." );
    } else if(agent.getAgentLocation() == null){
      responseBuilder = Response.status( BAD_REQUEST ).entity("Invalid agent representation: Missing agentLocation.");
    } else if(!isValidAgentLocation(agent)){
      responseBuilder = Response.status( BAD_REQUEST ).entity("Invalid agent representation: Invalid agentLocation.");
    } else { // validation passed... persist the agent
      try {
        // The config is saved only when the service accepted the agent; a false result gives 409
        // with no body.
        if ( configSvc.addAgent( agent, authorizer.getPrincipal() )) {
          configSvc.saveConfig( authorizer.getPrincipal() );
          // The Location header is the request URI plus the agent id as a new segment; for
          // example, a POST to .../config/agents for id "a1" gives .../config/agents/a1.
          UriBuilder builder = info.getRequestUriBuilder();
          builder.segment(agent.getId());

          responseBuilder = Response.status( Response.Status.CREATED )
              .header( "LOCATION", builder.build() );
        } else {
          responseBuilder = Response.status( Response.Status.CONFLICT );
        }
      } catch ( ServiceExecutionException e ) {
        responseBuilder = Response.status(INTERNAL_SERVER_ERROR).entity("The configuration could not be persisted to the configuration file : " + e.getMessage());
      }
    }

    return responseBuilder.build();
  }

  @GET
  @Path("/agents/{agentId}")
  @Produces(MediaType.APPLICATION_JSON)
  public Agent getAgent(@PathParam("agentId") String agentId) {
    return configSvc.getAgent(agentId, authorizer.getPrincipal());
  }

  @DELETE
  @Path("/agents/{agentId}")
  public Response deleteAgent(@PathParam("agentId") String agentId) {
    Response.ResponseBuilder responseBuilder = null;
    // The result of deleteAgent is not checked; the config is saved afterwards in every case.
    configSvc.deleteAgent(agentId, authorizer.getPrincipal());

    try {
      configSvc.saveConfig(authorizer.getPrincipal());
    } catch ( ServiceExecutionException e ) {
      responseBuilder = Response.status( INTERNAL_SERVER_ERROR ).entity( "The configuration could not be persisted to the configuration file : " + e.getMessage() );
    }

    // Without an error no builder is set, so null is returned, which JAX-RS sends as 204 No
    // Content.
    return responseBuilder!=null?responseBuilder.build():null;
  }

  @PUT
  @Path("/agents/{agentId}")
  @Consumes( {MediaType.APPLICATION_JSON} )
  public Response updateAgent(@PathParam("agentId") String agentId, Agent agent) {
    agent.setUsername(authorizer.getPrincipal());
    Response.ResponseBuilder responseBuilder;
    // This is the same validation chain as addAgent, with the same order and messages.
    if (Utils.trimToNull(agent.getName()) == null) {
      responseBuilder = Response.status( BAD_REQUEST ).entity( "Invalid agent representation: Missing name." );
    } else if (Utils.trimToNull(agent.getGroupId()) == null) {
      responseBuilder = Response.status( BAD_REQUEST ).entity( "Invalid agent representation: Missing groupId." );
    } else if(agent.getAgentLocation() == null){
      responseBuilder = Response.status( BAD_REQUEST ).entity("Invalid agent representation: Missing agentLocation.");
    } else if(!isValidAgentLocation(agent)){
      responseBuilder = Response.status( BAD_REQUEST ).entity("Invalid agent representation: Invalid agentLocation.");
    } else {
      try {
        // The agent is identified by the path id, not by the body; a false result gives 304 and
        // nothing is saved.
        if (configSvc.updateAgent(agentId, agent, authorizer.getPrincipal())) {
          configSvc.saveConfig(authorizer.getPrincipal());
          responseBuilder = Response.ok();
        } else {
          responseBuilder = Response.status(Response.Status.NOT_MODIFIED);
        }
      } catch (ServiceExecutionException e) {
        responseBuilder = Response.status(INTERNAL_SERVER_ERROR).entity( "The configuration could not be persisted to the configuration file : " + e.getMessage());
      }
    }

    return responseBuilder.build();
  }

  private boolean isValidAgentLocation(Agent agent) {
    boolean valid = true;
    try {
      if (agent.getType().equals(Agent.TYPE.TSA)) {
        AgentsUtils.checkTsaAgentLocationsAndReturnFirstValidOne(agent);
      } else {
        new URL(agent.getAgentLocation());
      }
    } catch (MalformedURLException e) {
      valid = false;
    }
    return valid;
  }

}
