package com.quarorio.management.security;

/**
 * Reports whether the security context is usable; the Shiro implementation defines the checks.
 */
public abstract interface SecurityContextManager
{
  public abstract boolean hasValidSecurityContext();
}
