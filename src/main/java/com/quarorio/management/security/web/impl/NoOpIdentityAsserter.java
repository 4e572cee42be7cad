package com.quarorio.management.security.web.impl;

import com.quarorio.management.security.RequestIdentityAsserter;
import com.quarorio.management.security.impl.NoSecurityContextAuthorizer;
import com.quarorio.management.user.UserInfo;
import com.quarorio.management.user.UserInfoFactory;
import com.quarorio.management.user.UserRole;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The unsecured context: every request is its one user, unchecked.
 */
public class NoOpIdentityAsserter implements RequestIdentityAsserter {

  private final UserInfoFactory userInfoFactory;

  public NoOpIdentityAsserter(UserInfoFactory userInfoFactory) {
    this.userInfoFactory = userInfoFactory;
  }

  public UserInfo assertIdentity(HttpServletRequest request, HttpServletResponse response) {
    // UserRole.values() returns a new array on each call, so every created user is handed its own
    // array of all roles.
    return userInfoFactory.createUser(NoSecurityContextAuthorizer.PRINCIPAL, null, UserRole.values());
  }
}
