/*
 * Seeds a security context from a username and password, and reports failure as a
 * ServiceExecutionException.
 */
package com.quarorio.management.security.services;

import org.quarorio.management.ServiceExecutionException;

public interface SecurityContextSetupService
{
  public void seedSecurityContext(String username, String password)
    throws ServiceExecutionException;
}
