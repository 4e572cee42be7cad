/*
 * Answers role checks for the current caller and returns its principal name, either directly or by
 * looking it up from a session id.
 */
package com.quarorio.management.security;

import com.quarorio.management.user.UserRole;

import java.util.Set;

public interface Authorizer {

  boolean isUserInRole(UserRole role);

  boolean isUserInAllRoles(Set<UserRole> roles);

  boolean isUserInAnyRole(Set<UserRole> roles);


  /**
   * ConfigResourceService passes this value with each ConfigService call and stamps it on agents
   * as their username.
   */
  String getPrincipal();

  String getPrincipalBySessionId( String sessionId, boolean validate);

  String getSessionId();
}
