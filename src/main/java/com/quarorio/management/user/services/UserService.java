package com.quarorio.management.user.services;

import com.quarorio.management.user.UserInfo;

import org.quarorio.management.ServiceExecutionException;

/**
 * Adds, changes, disables, deletes and finds the users of the security context.
 */
public interface UserService {

  void addUser(UserInfo user) throws ServiceExecutionException;

  void updateUser(UserInfo user) throws ServiceExecutionException;

  void disableUser(String username);

  void deleteUser(UserInfo user) throws ServiceExecutionException;

  UserInfo getUser(String username);
}
