package com.quarorio.management.cli;

/**
 * Signals that the user aborted an interactive input.
 *
 */
public class UserAbortingException extends Exception {
  /**
   * Only used as the cause of an IllegalStateException when password entry is aborted.
   */
  private static final long serialVersionUID = -3652820347918286829L;
}
