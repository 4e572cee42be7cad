/*
 * Prints usage text built from the switch characters of the command enum, then one line per switch
 * with its command's help text, then worked examples.
 */
package com.quarorio.management.cli.auth;

import com.quarorio.management.cli.Command;

class HelpCommand implements Command<Context> {
  @Override
  public void execute(Context notIgnored) {
    System.out.println("Usage : ");
    // Switch characters are read from the enum rather than written out, so the usage line follows
    // any change to them.
    System.out.println(
        "<cli> [ -" + CliCommand.CREATE_FILE.getSwitchChar() + " ] " +
            "[ -" + CliCommand.USER_DELETE.getSwitchChar() + " | " +
            "-" + CliCommand.USER_ROLES.getSwitchChar() + " ] " +
            "<IniFileLocation> " +
            "<username>" +
            " [ roles... ]");
    System.out.println("Default is to add, or modify a user");
    // Walks every enum constant in declaration order, HELP included; the default add-or-modify
    // action has no switch and is described only by the line above.
    for (CliCommand c : CliCommand.values()) {
      System.out.println("  -" + c.getSwitchChar() + " " + c.getCommand().helpMessage());
    }
    String exampleUsage = "Example usages:\n" +
        "  ./bin/usermanagement.sh -" + CliCommand.CREATE_FILE.getSwitchChar() +
        " ~/.tc/access.ini jdoe terracotta admin\n" +
        "  creates the file '.tc/access.ini', exits with error if file already exists,  adds the user 'jdoe', and gives him 'terracotta' & 'admin' roles\n" +
        "  The user will be prompted for the password to associate with the user\n" +
        "  ./bin/usermanagement.sh ~/.tc/access.ini jdoe terracotta\n" +
        "  Since we just added 'jdoe' to the ini file previously, this will update him to be in the 'terracotta' role only\n" +
        "  ./bin/usermanagement.sh ~/.tc/access.ini jdoe\n" +
        "  We don't provide any roles, we get prompted for a new password for 'jdoe'\n" +
        "  ./bin/usermanagement.sh ~/.tc/access.ini -" + CliCommand.USER_DELETE.getSwitchChar() + " jdoe\n" +
        "  deletes the user 'jdoe' from the ini file.";

    System.out.println(exampleUsage);
  }

  @Override
  public String helpMessage() {
    return "Prints this help message";
  }
}
