/*
 * Checked failure raised by a command, carrying a user-facing message kept apart from the standard
 * exception message, with an optional cause.
 */
package com.quarorio.management.cli;

public class CommandInvocationException extends Exception {

  private final String errorMessage;


  public CommandInvocationException(String errorMessage, Exception e) {
    super(e);
    this.errorMessage = errorMessage;
  }

  public CommandInvocationException(String errorMessage) {
    this.errorMessage = errorMessage;
  }

  public String errorMessage() {
    return errorMessage;
  }
}
