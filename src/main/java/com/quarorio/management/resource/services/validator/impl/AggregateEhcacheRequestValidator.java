/*
 * Validator for aggregate Ehcache reads: it asks the authorizer whether the current user holds
 * either role and otherwise rejects the request.
 */
package com.quarorio.management.resource.services.validator.impl;

import com.quarorio.management.security.Authorizer;
import com.quarorio.management.user.UserRole;

import java.util.EnumSet;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.quarorio.management.resource.exceptions.ResourceRuntimeException;
import org.quarorio.management.resource.services.validator.RequestValidator;

/**
 * A user in the operator or admin role may read; anyone else's request ends with 403.
 */
public class AggregateEhcacheRequestValidator implements RequestValidator {

  private final Authorizer authorizer;

  public AggregateEhcacheRequestValidator(Authorizer authorizer) {
    this.authorizer = authorizer;
  }

  public void validateSafe(UriInfo info) {
    // Holding just one of the two roles is enough; the 403 status code is carried by the thrown
    // exception.
    if (!authorizer.isUserInAnyRole(EnumSet.of(UserRole.OPERATOR, UserRole.ADMIN))) {
      throw new ResourceRuntimeException("Reading needs the operator or admin role", Response.Status.FORBIDDEN.getStatusCode());
    }
  }
}
