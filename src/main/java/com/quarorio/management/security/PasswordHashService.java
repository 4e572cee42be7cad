/*
 * Declares one operation: turning a plain password into a formatted hash string.
 */
package com.quarorio.management.security;

public interface PasswordHashService {

  public String computeFormattedHash(String password);
}
