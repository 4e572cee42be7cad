/*
 * Builds DfltUserInfo instances, turning the role varargs into a HashSet, so repeated roles
 * collapse and no roles give an empty set.
 */
package com.quarorio.management.user.impl;

import com.quarorio.management.user.UserInfo;
import com.quarorio.management.user.UserInfoFactory;
import com.quarorio.management.user.UserRole;

import java.util.Arrays;
import java.util.HashSet;

public class DfltUserInfoFactory implements UserInfoFactory {

  public UserInfo createUser(String uname, String pwDigest, UserRole... roles) {
    return new DfltUserInfo(uname, pwDigest, new HashSet<UserRole>(Arrays.asList(roles)));
  }
}
