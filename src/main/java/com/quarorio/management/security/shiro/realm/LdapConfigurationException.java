/*
 * Checked exception carrying a readable message, and optionally the underlying cause, for a
 * rejected LDAP configuration.
 */
package com.quarorio.management.security.shiro.realm;

public class LdapConfigurationException extends Exception {
  public LdapConfigurationException(final String message) {
    super(message);
  }

  public LdapConfigurationException(final String message,final Throwable e) {
    super(message,e);
  }
}
