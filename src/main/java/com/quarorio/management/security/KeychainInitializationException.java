/*
 * Checked exception carrying only a message, for a keychain that could not be initialized.
 */
package com.quarorio.management.security;

public class KeychainInitializationException extends Exception {

  public KeychainInitializationException(String message) {
    super(message);
  }
}
