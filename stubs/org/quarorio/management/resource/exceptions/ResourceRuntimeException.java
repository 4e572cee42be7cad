/*
 * Stand-in for the maker's management library (not to be had): ends the request with the given
 * HTTP status and the message as its text.
 */
package org.quarorio.management.resource.exceptions;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class ResourceRuntimeException extends WebApplicationException {

  private final String message;

  public ResourceRuntimeException(String message, int status) {
    this(message, null, status);
  }

  public ResourceRuntimeException(String message, Throwable cause, int status) {
    super(cause, Response.status(status).entity(message).type(MediaType.TEXT_PLAIN).build());
    this.message = message;
  }

  @Override
  public String getMessage() {
    return message;
  }
}
