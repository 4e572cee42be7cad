/*
 * Shared argument checks for commands that need a file location and a username; callers needing
 * both run validateFile first, so a missing file is reported ahead of a missing user.
 */
package com.quarorio.management.cli.auth;

import com.quarorio.management.cli.Command;
import com.quarorio.management.cli.CommandInvocationException;

abstract class ValidatingCommand implements Command<Context> {
  void validateUser(Context context) throws CommandInvocationException {
    if (context.getUser() == null) {
      throw new CommandInvocationException("You need to specify a username");
    }
  }

  void validateFile(Context context) throws CommandInvocationException {
    if (context.getFileLocation() == null) {
      throw new CommandInvocationException("You need to specify an Ini file to work with");
    }
  }
}
