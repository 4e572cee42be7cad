/*
 * Unchecked exception that carries only a message and no cause.
 */
package com.quarorio.management.services.impl;

public class AgentNotAvailableException extends RuntimeException {
  public AgentNotAvailableException(String msg) {
    super(msg);
  }
}
