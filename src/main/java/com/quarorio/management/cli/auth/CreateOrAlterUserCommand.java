/*
 * Adds a user to the ini file or changes an existing one, choosing the action from whether the
 * user exists and whether roles were given. Role names are resolved first, then the file is
 * checked and the user looked up. A password is fetched only where one is needed, from the context
 * or by prompting twice on the console, and it is stored as a formatted hash.
 */
package com.quarorio.management.cli.auth;

import com.quarorio.management.cli.CommandInvocationException;
import com.quarorio.management.cli.UserAbortingException;
import com.quarorio.management.dao.DataAccessException;
import com.quarorio.management.security.SecretUtils;
import com.quarorio.management.security.shiro.Shiro1FormattingHashService;
import com.quarorio.management.user.UserInfo;
import com.quarorio.management.user.UserRole;
import com.quarorio.management.user.dao.DatastoreNotFoundException;
import com.quarorio.management.user.dao.UserInfoDao;
import com.quarorio.management.user.impl.DfltUserInfo;

import java.util.Arrays;
import java.util.EnumSet;

class CreateOrAlterUserCommand extends ValidatingCommand {

  @Override
  public void execute(Context context) throws CommandInvocationException {
    validateFile(context);
    validateUser(context);
    try {
      final UserInfoDao fileDao = context.getOrCreateFileDao();
      // Roles are resolved before the file is checked, so an unknown role name fails even when the
      // ini file is missing.
      final EnumSet<UserRole> roles = getRoles(context);
      try {
        fileDao.validate(false);
        UserInfo userInDao = fileDao.getById(context.getUser());
        if (userInDao == null) {
          // A new user needs at least one role; this check comes before the password prompt, so
          // nothing is asked for in vain.
          if (roles.isEmpty()) {
            printRoles();
            throw new CommandInvocationException("Can't create a user with no roles!");
          }
          fileDao.create(
              new DfltUserInfo(context.getUser(),
                  new Shiro1FormattingHashService().computeFormattedHash(getPassword(context)), roles));
          System.out.println(String.format("%nUser %s successfully added.%n", context.getUser()));
        } else {
          // Existing user with no roles given: keep the stored roles and replace only the password
          // hash, e.g. 'file jdoe' re-prompts for jdoe's password.
          if (roles.isEmpty()) {
            fileDao.createOrUpdate(new DfltUserInfo(userInDao.getUsername(),
                new Shiro1FormattingHashService().computeFormattedHash(getPassword(
                    context)),
                userInDao
                    .getRoles()));
            System.out.println(String.format("%nPassword for %s changed.%n", context.getUser()));
          } else {

            // Existing user with roles given: keep the stored hash and replace the whole role set,
            // so 'file jdoe admin' leaves jdoe with admin only.
            fileDao.createOrUpdate(new DfltUserInfo(userInDao.getUsername(), userInDao.getPasswordHash(), roles));
            System.out.println(String.format("%nRoles for %s changed.%n", context.getUser()));
          }
        }
      } catch (DatastoreNotFoundException e) {
        throw new CommandInvocationException("Ini file doesn't exist: " + context.getFileLocation(), e);
      }

    } catch (DataAccessException e) {
      throw new CommandInvocationException("Couldn't delete user '" + context.getUser() + "'", e);
    }
  }

  /**
   * Uses the context password when set; otherwise prompts twice and compares the raw bytes. A
   * missing console becomes a command error, while a null from either prompt becomes an
   * IllegalStateException wrapping UserAbortingException, which main in UserManagementCli reports
   * as an abort.
   */
  private String getPassword(Context context) throws CommandInvocationException {
    String password = context.getPassword();
    if (password != null) {
      return password;
    }
    byte[] newPassword1;
    byte[] newPassword2;
    try {
      newPassword1 = SecretUtils.fetchSecretFromConsole("Enter your new password: ");
      newPassword2 = SecretUtils.fetchSecretFromConsole("Enter new password again: ");
    } catch (IllegalStateException ise) {
      throw new CommandInvocationException("No console available to grab the password from!");
    }
    if (newPassword1 != null && newPassword2 != null) {
      if (Arrays.equals(newPassword1, newPassword2)) {
        return new String(newPassword1);
      } else {
        throw new CommandInvocationException("Passwords don't match!");
      }
    } else {
      throw new IllegalStateException(new UserAbortingException());
    }
  }

  /**
   * Maps each role string through UserRole.byName; duplicates collapse in the EnumSet, and no role
   * strings give an empty set, which execute reads as no roles given.
   */
  private EnumSet<UserRole> getRoles(Context context) throws CommandInvocationException {
    EnumSet<UserRole> roles = EnumSet.noneOf(UserRole.class);
    for (String roleString : context.getRoles()) {
      UserRole r = UserRole.byName(roleString);
      if (r == null) {
        printRoles();
        throw new CommandInvocationException("No such role as " + roleString, null);
      } else {
        roles.add(r);
      }
    }
    return roles;
  }

  private void printRoles() {
    System.err.println("Defined roles: ");
    for (UserRole userRole : UserRole.values()) {
      System.err.println(" - " + userRole);
    }
  }

  @Override
  public String helpMessage() {
    return "Creates or update an existing user";
  }
}
