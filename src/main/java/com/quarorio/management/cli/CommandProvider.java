package com.quarorio.management.cli;

/**
 * The switch <code>char</code> is used to resolve the switch passed to the CLI,
 * while the <code>Command&lt;T&gt;</code> will be used to do the actual work
 *
 */
public interface CommandProvider<T> {
  /**
   * The char that signifies that we want to do something "special"
   */
  char getSwitchChar();
  /**The actual work we'll use when switching on this command */
  Command<T> getCommand();
}
