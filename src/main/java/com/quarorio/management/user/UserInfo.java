/*
 * Serializable view of a stored user: name, password hash and role set.
 */
package com.quarorio.management.user;

import java.io.Serializable;
import java.util.Set;

public interface UserInfo extends Serializable {

  public String getUsername();

  public String getPasswordHash();
  
  public Set<UserRole> getRoles();
}
