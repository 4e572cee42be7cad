package com.quarorio.management.user;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * The roles a user can hold; the name is what the security ini file and Shiro know them by.
 */
public enum UserRole {
  ADMIN("admin"),
  OPERATOR("operator");

  private final String name;

  UserRole(String name) {
    this.name = name;
  }

  /**
   * Returns null for a null or unknown name.
   */
  public static UserRole byName(String name) {
    for (UserRole role : values()) {
      if (role.name.equals(name)) {
        return role;
      }
    }
    return null;
  }

  public static Set<String> convertRoles(Set<UserRole> roles) {
    Set<String> names = new HashSet<String>();
    for (UserRole role : roles) {
      names.add(role.toString());
    }
    return names;
  }

  /**
   * Unknown names are left out.
   */
  public static Set<UserRole> convertRoleNames(Collection<String> names) {
    Set<UserRole> roles = new HashSet<UserRole>();
    for (String name : names) {
      UserRole role = byName(name);
      if (role != null) {
        roles.add(role);
      }
    }
    return roles;
  }

  @Override
  public String toString() {
    return name;
  }
}
