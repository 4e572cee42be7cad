package com.quarorio.management.security;

/**
 * An identity assertion that is not accepted.
 */
public class InvalidIAInteractionException extends Exception {

  public InvalidIAInteractionException(String message) {
    super(message);
  }

  public InvalidIAInteractionException(String message, Throwable cause) {
    super(message, cause);
  }
}
