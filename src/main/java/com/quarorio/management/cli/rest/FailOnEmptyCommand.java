package com.quarorio.management.cli.rest;

import com.quarorio.management.cli.Command;
import com.quarorio.management.cli.CommandInvocationException;

/**
 * Command indicating that the return content should be checked (and failed on empty)
 *
 */
public class FailOnEmptyCommand implements Command<Context> {
  /**
   * Does nothing when run; the command only marks that an empty result should fail.
   */
  @Override
  public void execute(Context input) throws CommandInvocationException {
    // no op
  }

  @Override
  public String helpMessage() {
    return "Hidden command - marker for fail on empty result";
  }
}
