/*
 * Stand-in for the maker's licence library (not to be had). It always refuses: there is no licence
 * here, and no key, setting or date opens it.
 */
package com.quarorio.license;

import org.quarorio.license.LicenseException;

public final class LicenseManager {

  private LicenseManager() {
  }

  public static void verifyTMCCapability() throws LicenseException {
    throw new LicenseException("No licence: the management server runs unsecured");
  }

  /**
   * Never reached: verifyTMCCapability always refuses first.
   */
  public static boolean isCommercialLicense() {
    return false;
  }
}
