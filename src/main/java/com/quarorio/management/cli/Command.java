package com.quarorio.management.cli;

/**
 * Executes an IO-Performing action, making use of the provided context
 *
 */
public interface Command<T> {
  /**
   * Can use the context to interact with state, or any other things it may need
   *
   * @param context Anything it takes to run this command
   * @throws CommandInvocationException when something goes wrong invoking this command, potentially from yourself,
   * and the error message too
   */
  void execute(T context) throws CommandInvocationException;

  /**
   * Returns the one-line description that the help command prints next to this command's switch.
   */
  String helpMessage();
}
