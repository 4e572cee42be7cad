/*
 * Stand-in for the maker's licence library (not to be had): a refused licence.
 */
package org.quarorio.license;

public class LicenseException extends Exception {

  public LicenseException(String message) {
    super(message);
  }
}
