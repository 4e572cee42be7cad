/*
 * Stand-in for the maker's management library (not to be had): string helpers.
 */
package org.quarorio.management.resource.services;

public final class Utils {

  private Utils() {
  }

  public static String trimToNull(String s) {
    return s == null || s.trim().length() == 0 ? null : s.trim();
  }
}
