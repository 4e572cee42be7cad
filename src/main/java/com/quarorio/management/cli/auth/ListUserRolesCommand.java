/*
 * Prints the roles of one named user from an existing ini file.
 */
package com.quarorio.management.cli.auth;

import com.quarorio.management.cli.CommandInvocationException;
import com.quarorio.management.dao.DataAccessException;
import com.quarorio.management.user.UserInfo;
import com.quarorio.management.user.UserRole;
import com.quarorio.management.user.dao.DatastoreNotFoundException;
import com.quarorio.management.user.dao.UserInfoDao;

class ListUserRolesCommand extends ValidatingCommand {

  @Override
  public void execute(Context context) throws CommandInvocationException {
    validateFile(context);
    validateUser(context);
    try {
      final UserInfoDao fileDao = context.getOrCreateFileDao();
      try {
        // A missing file becomes a command error in the inner catch; any other data access failure
        // falls to the outer one.
        fileDao.validate(false);
        UserInfo userInfo = fileDao.getById(context.getUser());
        if (userInfo != null) {
          System.out.println("Roles of user " + userInfo.getUsername());
          // Roles come from the stored user record, not from any role names given on the command
          // line.
          for (UserRole role : userInfo.getRoles()) {
            System.out.println(" - " + role);
          }
        } else {
          // An unknown user is reported on standard error but does not throw, so the command still
          // completes normally.
          System.err.println("User '" + context.getUser() + "' does not exist");
        }
      } catch (DatastoreNotFoundException e) {
        throw new CommandInvocationException("Ini file doesn't exits: " + context.getFileLocation(), e);
      }

    } catch (DataAccessException e) {
      throw new CommandInvocationException("Couldn't delete user '" + context.getUser() + "'", e);
    }
  }

  @Override
  public String helpMessage() {
    return "Lists roles for a given user";
  }
}
