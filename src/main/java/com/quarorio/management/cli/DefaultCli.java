package com.quarorio.management.cli;

import java.lang.reflect.ParameterizedType;
import java.util.EnumSet;
import java.util.Set;

/**
 * Skeleton of a command line: each "-x" argument selects the command whose switch char is x, the
 * other arguments are left to parseContext. An unknown switch or a failing command prints its
 * message to stderr, runs onErrorCommands() and ends in an IllegalArgumentException.
 *
 * @param <C> the enum of the commands this command line offers
 * @param <T> the context the commands run with
 */
public abstract class DefaultCli<C extends Enum<C> & CommandProvider<T>, T> {

  protected final Set<C> cliCommands;
  protected final T context;

  protected DefaultCli(String[] args) {
    Class<C> commandType = commandType();
    cliCommands = EnumSet.noneOf(commandType);
    String unknownSwitch = null;
    for (String arg : args) {
      if (isSwitch(arg)) {
        C command = findCommand(commandType, arg);
        if (command == null) {
          unknownSwitch = arg;
        } else {
          cliCommands.add(command);
        }
      }
    }
    context = parseContext(args, cliCommands);
    if (unknownSwitch != null) {
      fail(new CommandInvocationException("Unknown switch: " + unknownSwitch));
    }
  }

  /**
   * The command enum, as the subclass binds C where it extends DefaultCli.
   */
  @SuppressWarnings("unchecked")
  private Class<C> commandType() {
    Class<?> type = getClass();
    while (type.getSuperclass() != DefaultCli.class) {
      type = type.getSuperclass();
    }
    return (Class<C>) ((ParameterizedType) type.getGenericSuperclass()).getActualTypeArguments()[0];
  }

  private C findCommand(Class<C> commandType, String arg) {
    if (arg.length() == 2) {
      for (C command : commandType.getEnumConstants()) {
        if (command.getSwitchChar() == arg.charAt(1)) {
          return command;
        }
      }
    }
    return null;
  }

  protected boolean isSwitch(String arg) {
    return arg.length() > 1 && arg.charAt(0) == '-';
  }

  /**
   * Runs preExecution, then, unless vetoExecution says no, each chosen command (or the default
   * command when none was chosen), then postExecution.
   */
  public void defaultExecution() {
    try {
      preExecution();
      if (vetoExecution()) {
        return;
      }
      if (cliCommands.isEmpty()) {
        getDefaultCommand().execute(context);
      } else {
        for (C command : cliCommands) {
          command.getCommand().execute(context);
        }
      }
      postExecution();
    } catch (CommandInvocationException e) {
      fail(e);
    }
  }

  private void fail(CommandInvocationException e) {
    System.err.println(e.errorMessage());
    for (C command : onErrorCommands()) {
      try {
        command.getCommand().execute(context);
      } catch (CommandInvocationException ignored) {
        System.err.println(ignored.errorMessage());
      }
    }
    throw new IllegalArgumentException(e.errorMessage(), e);
  }

  protected abstract void preExecution() throws CommandInvocationException;

  /**
   * Returns true to stop before any command runs.
   */
  protected abstract boolean vetoExecution() throws CommandInvocationException;

  protected abstract Command<T> getDefaultCommand();

  protected abstract void postExecution() throws CommandInvocationException;

  protected abstract EnumSet<C> onErrorCommands();

  protected abstract T parseContext(String[] args, Set<C> cliCommands);
}
