package com.quarorio.management.security;

import java.io.Console;

public final class SecretUtils {

  private SecretUtils() {
  }

  /**
   * Reads a secret from the console without echo. Throws IllegalStateException when there is no
   * console, and returns null when the input ends.
   */
  public static byte[] fetchSecretFromConsole(String prompt) {
    Console console = System.console();
    if (console == null) {
      throw new IllegalStateException("No console available");
    }
    char[] secret = console.readPassword("%s", prompt);
    return secret == null ? null : new String(secret).getBytes();
  }
}
