/*
 * Checked exception for a failed data-access operation, optionally wrapping the lower-level cause.
 */
package com.quarorio.management.dao;

/**
 * Checked failure of a data-access operation.
 */
public class DataAccessException extends Exception {

  public DataAccessException() {
  }

  public DataAccessException(String message) {
    super(message);
  }

  public DataAccessException(String message, Throwable cause) {
    super(message, cause);
  }
}
