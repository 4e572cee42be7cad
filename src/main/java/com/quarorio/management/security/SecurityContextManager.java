/*
 * Reports whether a usable security context exists; ShiroSecurityContextManager implements it.
 */
package com.quarorio.management.security;

public interface SecurityContextManager
{
  public boolean hasValidSecurityContext();
}
