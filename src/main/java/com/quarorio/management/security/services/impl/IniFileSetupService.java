/*
 * Creates the first user of the ini-file security context. The password is hashed and then handed,
 * with the username and both roles, to the Shiro security context manager.
 */
package com.quarorio.management.security.services.impl;

import com.quarorio.management.security.services.SecurityContextSetupService;
import com.quarorio.management.security.shiro.Shiro1FormattingHashService;
import com.quarorio.management.security.shiro.ShiroSecurityContextManager;
import com.quarorio.management.user.UserInfoFactory;
import com.quarorio.management.user.UserRole;

import org.quarorio.management.ServiceExecutionException;

/**
 * Seeds the ini-file security context with a first user who holds both roles.
 */
public class IniFileSetupService implements SecurityContextSetupService {

  private final ShiroSecurityContextManager securityContextManager;
  private final UserInfoFactory userInfoFactory;

  public IniFileSetupService(ShiroSecurityContextManager securityContextManager, UserInfoFactory userInfoFactory) {
    this.securityContextManager = securityContextManager;
    this.userInfoFactory = userInfoFactory;
  }

  public void seedSecurityContext(String username, String password) throws ServiceExecutionException {
    // The hash is in Shiro's "$shiro1$" format, so a PasswordMatcher can later check logins
    // against it. Only the hash is stored, never the plain password.
    String hash = new Shiro1FormattingHashService().computeFormattedHash(password);
    // The factory turns the roles into a set. The user therefore holds ADMIN and OPERATOR.
    securityContextManager.addUser(userInfoFactory.createUser(username, hash, UserRole.ADMIN, UserRole.OPERATOR));
  }
}
