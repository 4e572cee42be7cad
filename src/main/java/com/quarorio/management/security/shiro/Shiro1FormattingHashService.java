package com.quarorio.management.security.shiro;

import com.quarorio.management.security.PasswordHashService;

import org.apache.shiro.authc.credential.DefaultPasswordService;

/**
 * Hashes in Shiro's own crypt format ("$shiro1$..."), which a PasswordMatcher verifies.
 */
public class Shiro1FormattingHashService implements PasswordHashService {

  private final DefaultPasswordService passwordService = new DefaultPasswordService();

  public String computeFormattedHash(String password) {
    return passwordService.encryptPassword(password);
  }
}
