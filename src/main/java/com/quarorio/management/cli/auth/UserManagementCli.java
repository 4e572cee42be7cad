package com.quarorio.management.cli.auth;

import com.quarorio.management.cli.CommandInvocationException;
import com.quarorio.management.cli.DefaultCli;
import com.quarorio.management.cli.UserAbortingException;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

/**
 * The CLI responsible for playing around with a pseudo password file. <br/>
 * In essence: we load, play with it, and re-save it (if needed)
 *
 */

public class UserManagementCli extends DefaultCli<CliCommand, Context> {

  UserManagementCli(String[] args) {
    super(args);
  }

  /**
   * Both exceptions end the process with status 255; only a wrapped UserAbortingException prints
   * "Aborting !" first.
   */
  public static void main(String[] args) throws CommandInvocationException {
    try {
      new UserManagementCli(args).defaultExecution();
    } catch (IllegalArgumentException e) {
      System.exit(255);
    } catch (IllegalStateException e) {
      if (e.getCause() instanceof UserAbortingException) {
        System.out.println("Aborting !");
      }
// This is how we bail out of the command execution code
      System.exit(255);
    }
  }

  @Override
  protected boolean vetoExecution() throws CommandInvocationException {
    // If they called help, it will never execute anything else
    if (cliCommands.contains(CliCommand.HELP)) {
// If they want help, they'll get only help
      CliCommand.HELP.getCommand().execute(context);
      // Returning true stops the run, so no other switch or default command executes.
      return true;
    }
    return false;
  }

  @Override
  protected CreateOrAlterUserCommand getDefaultCommand() {
    return new CreateOrAlterUserCommand();
  }

  @Override
  protected void postExecution() throws CommandInvocationException {
    // This only makes sense if they're all by themselves
    if (cliCommands.size() == 1 && cliCommands.contains(CliCommand.CREATE_FILE)) {
      getDefaultCommand().execute(context);
    }
  }

  @Override
  protected void preExecution() throws CommandInvocationException {
  }

  @Override
  protected EnumSet<CliCommand> onErrorCommands() {
    return EnumSet.of(CliCommand.HELP);
  }

  @Override
  protected Context parseContext(String[] args, Set<CliCommand> cliCommands) {
    String fileLocation = null;
    String user = null;
    Set<String> roles = new HashSet<String>();
    int position = 0;
    for (String arg : args) {
      if (isSwitch(arg)) {
        continue;
      }
      switch (position++) {
        case 0:
          fileLocation = arg;
          break;
        case 1:
          user = arg;
          break;
        default:
          roles.add(arg);
      }
    }
    return new Context(fileLocation, user, null, roles.toArray(new String[roles.size()]));
  }

   Context getContext() {
    return context;
  }

  Set<CliCommand> getCommands() {
    return cliCommands;
  }
}
