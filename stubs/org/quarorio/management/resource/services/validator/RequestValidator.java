/*
 * Stand-in for the maker's management library (not to be had): checks a request before a resource
 * answers it.
 */
package org.quarorio.management.resource.services.validator;

import javax.ws.rs.core.UriInfo;

public interface RequestValidator {

  /**
   * Checks a safe (reading) request; ends the request with an error status when it is refused.
   */
  void validateSafe(UriInfo info);
}
