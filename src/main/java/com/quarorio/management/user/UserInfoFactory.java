/*
 * Builds a UserInfo from a username, password digest and roles.
 */
package com.quarorio.management.user;

public interface UserInfoFactory {

  public UserInfo createUser(String uname, String pwDigest, UserRole... roles);
}
