/*
 * Removes one named user from an existing ini file, failing when either the file or the user is
 * absent.
 */
package com.quarorio.management.cli.auth;

import com.quarorio.management.cli.CommandInvocationException;
import com.quarorio.management.dao.DataAccessException;
import com.quarorio.management.user.UserInfo;
import com.quarorio.management.user.dao.DatastoreNotFoundException;
import com.quarorio.management.user.dao.UserInfoDao;

class DeleteUserCommand extends ValidatingCommand {
  @Override
  public void execute(Context context) throws CommandInvocationException {
    validateFile(context);
    validateUser(context);
    try {
      final UserInfoDao fileDao = context.getOrCreateFileDao();
      try {
        // With false this only checks the store and throws DatastoreNotFoundException when the
        // file is missing, which the inner catch turns into a file-specific message instead of the
        // generic one below.
        fileDao.validate(false);
        UserInfo byId = fileDao.getById(context.getUser());
        // A missing user is an error rather than a silent no-op.
        if (byId == null) {
          throw new CommandInvocationException("User doesn't exist: " + context.getUser());
        }
        fileDao.delete(byId);
        System.out.println(String.format("%nUser %s successfully deleted.%n", context.getUser()));
      } catch (DatastoreNotFoundException e) {
        throw new CommandInvocationException("Ini file doesn't exits: " + context.getFileLocation(), e);
      }

    } catch (DataAccessException e) {
      throw new CommandInvocationException("Couldn't delete user '" + context.getUser() + "'", e);
    }
  }

  @Override
  public String helpMessage() {
    return "Deletes an existing user";
  }
}
