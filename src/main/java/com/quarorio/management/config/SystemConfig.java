/*
 * Plain holder of three system-wide flags; only firstRun starts true, the two others start false
 * until set.
 */
package com.quarorio.management.config;

/**
 * The system-wide flags that FileSystemConfigService keeps in settings.ini.
 */
public class SystemConfig {

  /**
   * A freshly created instance counts as a first run until setFirstRun(false) is called.
   */
  private boolean firstRun = true;
  private boolean authenticationEnabled;
  private boolean useTmsTruststore;

  public boolean isFirstRun() {
    return firstRun;
  }

  public void setFirstRun(boolean firstRun) {
    this.firstRun = firstRun;
  }

  public boolean isAuthenticationEnabled() {
    return authenticationEnabled;
  }

  public void setAuthenticationEnabled(boolean authenticationEnabled) {
    this.authenticationEnabled = authenticationEnabled;
  }

  public boolean isUseTmsTruststore() {
    return useTmsTruststore;
  }

  public void setUseTmsTrustore(boolean useTmsTruststore) {
    this.useTmsTruststore = useTmsTruststore;
  }
}
