/*
 * Declares the system-wide settings: whether authentication is on, whether HTTPS agents use the
 * server truststore, the first-run state and the configuration directory.
 */
package com.quarorio.management.services;

import org.quarorio.management.ServiceExecutionException;

public interface SystemConfigService {
  boolean isAuthenticationEnabled();

  boolean isTmsTruststoreUsedForHttpsAgents();

  void setAuthenticationEnabled(boolean authenticationEnabled) throws ServiceExecutionException;

  void setAndSaveTmsTrustoreUsedForHttpsAgents(boolean authenticationEnabled) throws ServiceExecutionException;

  boolean isFirstRun();

  boolean storesAndKeychainExist();

  String getTmcConfigurationDirectory();
}
