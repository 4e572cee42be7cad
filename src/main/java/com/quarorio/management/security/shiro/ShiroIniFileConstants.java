/*
 * Holds the default security ini path under the user's home directory and the system property name
 * that can override it.
 */
package com.quarorio.management.security.shiro;

public final class ShiroIniFileConstants {

  public static final String            DFLT_INI_FILE_LOCATION = System.getProperty("user.home") + "/.tc/mgmt/security.ini";

  public static final String JVM_INI_LOCATION_PROP = "com.tc.management.security.ini";
  
  private ShiroIniFileConstants() {
  }
}
