/*
 * Stand-in for the maker's management library (not to be had): a service's checked failure.
 */
package org.quarorio.management;

public class ServiceExecutionException extends Exception {

  public ServiceExecutionException(String message) {
    super(message);
  }

  public ServiceExecutionException(String message, Throwable cause) {
    super(message, cause);
  }

  public ServiceExecutionException(Throwable cause) {
    super(cause);
  }
}
