/*
 * Binds each command-line switch character to the one command instance that handles it; the
 * default add-or-modify action has no switch here and comes from the CLI class instead.
 */
package com.quarorio.management.cli.auth;

import com.quarorio.management.cli.Command;
import com.quarorio.management.cli.CommandProvider;

enum CliCommand implements CommandProvider<Context> {
  HELP('h', new HelpCommand()),
  CREATE_FILE('c', new CreateOrTruncateFileCommand()),
  USER_DELETE('D', new DeleteUserCommand()),
  USER_ROLES('R', new ListUserRolesCommand());
  private final char switchChar;
  private final Command<Context> command;

  CliCommand(char switchChar, Command<Context> command) {
    this.switchChar = switchChar;
    this.command = command;
  }

  @Override
  public char getSwitchChar() {
    return switchChar;
  }

  @Override
  public Command<Context> getCommand() {
    return command;
  }
}
