/*
 * Holds one user's name, password hash and role set behind getters that set no state. equals and
 * hashCode are defined over those fields, so users can serve as set or map keys.
 */
package com.quarorio.management.user.impl;

import com.quarorio.management.user.UserInfo;
import com.quarorio.management.user.UserRole;

import java.util.Set;

/**
 * Immutable user; two users are equal when name, password hash and roles are.
 */
public class DfltUserInfo implements UserInfo {

  /**
   * The serial version is fixed, so serialized instances stay compatible as long as the fields are
   * unchanged.
   */
  private static final long serialVersionUID = 1L;

  private final String username;
  private final String passwordHash;
  private final Set<UserRole> roles;

  public DfltUserInfo(String username, String passwordHash, Set<UserRole> roles) {
    this.username = username;
    this.passwordHash = passwordHash;
    this.roles = roles;
  }

  public String getUsername() {
    return username;
  }

  public String getPasswordHash() {
    return passwordHash;
  }

  public Set<UserRole> getRoles() {
    return roles;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof DfltUserInfo)) {
      return false;
    }
    DfltUserInfo other = (DfltUserInfo) o;
    // same() treats two nulls as equal, so a user with a null hash, as NoOpIdentityAsserter
    // builds, can still equal another.
    return same(username, other.username) && same(passwordHash, other.passwordHash) && same(roles, other.roles);
  }

  private static boolean same(Object a, Object b) {
    return a == null ? b == null : a.equals(b);
  }

  @Override
  public int hashCode() {
    // Only the name is hashed. Users that are equal always share a name, so they get equal hash
    // codes.
    return username == null ? 0 : username.hashCode();
  }

  @Override
  public String toString() {
    // The password hash is kept out of the text, so logging a user does not print it.
    return "DfltUserInfo{username='" + username + "', roles=" + roles + "}";
  }
}
