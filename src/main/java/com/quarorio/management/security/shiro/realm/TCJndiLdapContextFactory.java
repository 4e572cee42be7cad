/*
 * Shiro's JNDI LDAP context factory plus one property: the plain system username, kept beside the
 * DN-form name LdapRealm sets.
 */
package com.quarorio.management.security.shiro.realm;

import org.apache.shiro.realm.ldap.JndiLdapContextFactory;

public class TCJndiLdapContextFactory extends JndiLdapContextFactory {

  private String simpleSystemUsername;

  public String getSimpleSystemUsername() {
    return simpleSystemUsername;
  }

  public void setSimpleSystemUsername(String simpleSystemUsername) {
    this.simpleSystemUsername = simpleSystemUsername;
  }
}
