package com.quarorio.management.security.impl;

import com.quarorio.management.security.Authorizer;
import com.quarorio.management.user.UserRole;

import java.util.Set;

/**
 * The unsecured context has one user, in every role, who has no session.
 */
public class NoSecurityContextAuthorizer implements Authorizer {

  /**
   * FileConfigService keeps this user's agents in admin.xml.
   */
  public static final String PRINCIPAL = "admin";

  public boolean isUserInRole(UserRole role) {
    return true;
  }

  public boolean isUserInAllRoles(Set<UserRole> roles) {
    return true;
  }

  public boolean isUserInAnyRole(Set<UserRole> roles) {
    return true;
  }

  public String getPrincipal() {
    return PRINCIPAL;
  }

  public String getPrincipalBySessionId(String sessionId, boolean validate) {
    return PRINCIPAL;
  }

  public String getSessionId() {
    return null;
  }
}
