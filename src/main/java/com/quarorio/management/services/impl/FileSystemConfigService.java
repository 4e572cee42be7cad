/*
 * Persists three boolean settings (first run, authentication, and use of the server truststore for
 * HTTPS agents) in a properties file named settings.ini in the management configuration directory.
 * The constructor creates the file from the current values when it is missing and then loads it,
 * mirroring the values into a SystemConfig. Each setter updates that SystemConfig and rewrites the
 * whole file. Both setters and two of the getters are synchronized on the service instance.
 */
package com.quarorio.management.services.impl;

import com.quarorio.management.config.SystemConfig;
import com.quarorio.management.security.web.shiro.TMSEnvironmentLoaderListener;
import com.quarorio.management.services.SystemConfigService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.quarorio.management.ServiceExecutionException;

public class FileSystemConfigService implements SystemConfigService {
  private static final String IS_FIRST_RUN = "firstRun";
  private static final String AUTHENTICATION_ENABLED = "authenticationEnabled";
  private static final String USE_TMS_TRUST_STORE_FOR_HTTPS_AGENTS = "useTmsTrustStoreForHttpsAgents";
  private static final Logger LOG = LoggerFactory.getLogger(FileSystemConfigService.class);

  public static final String TMC_CONFIGURATION_DIRECTORY_PROPERTY = "com.tc.management.config.directory";
  /**
   * Ends with a separator because file names are appended straight to the directory string; a
   * directory set through the property needs the trailing separator too, e.g. /opt/tmc gives
   * /opt/tmcsettings.ini while /opt/tmc/ gives /opt/tmc/settings.ini.
   */
  private static final String TMC_CONFIGURATION_DEFAULT_DIRECTORY = System.getProperty("user.home") + System.getProperty("file.separator") + ".tc" + System.getProperty("file.separator") + "mgmt" + System.getProperty("file.separator") ;

  private final File systemConfigFile;
  private final SystemConfig systemConfig = new SystemConfig();
  private final Properties defaultProps;

  public FileSystemConfigService() {
    this.systemConfigFile = new File(System.getProperty(
        TMC_CONFIGURATION_DIRECTORY_PROPERTY, TMC_CONFIGURATION_DEFAULT_DIRECTORY) + "settings.ini");

    defaultProps = new Properties();
    // On first start the file is written from a fresh SystemConfig and empty properties, then read
    // back just below.
    if (!systemConfigFile.exists()) {
      systemConfigFile.getParentFile().mkdirs();
      try {
        saveSystemConfigFile();
      } catch (IOException e) {
        throw new RuntimeException("Impossible to initialize the system settings persistence file, set to "
                                   + systemConfigFile.getAbsolutePath(), e);
      }
    }
    try {
      loadSystemConfigFromFile();
    } catch (IOException e) {
      throw new RuntimeException("Impossible to interact the system settings persistence file, set to "
                                 + systemConfigFile.getAbsolutePath(), e);
    }
  }

  private void loadSystemConfigFromFile() throws IOException {
    FileInputStream in = null;
    try {
      in = new FileInputStream(systemConfigFile);
      defaultProps.load(in);
    } finally {
      if (in != null) {
        in.close();
      }
    }
    // Boolean.parseBoolean yields false for a missing or non-"true" value, so an absent key means
    // disabled.
    systemConfig.setAuthenticationEnabled(Boolean.parseBoolean(defaultProps.getProperty(AUTHENTICATION_ENABLED)));
    systemConfig.setUseTmsTrustore(Boolean.parseBoolean(defaultProps.getProperty(USE_TMS_TRUST_STORE_FOR_HTTPS_AGENTS)));
    systemConfig.setFirstRun(Boolean.parseBoolean(defaultProps.getProperty(IS_FIRST_RUN)));
  }

  @Override
  public synchronized boolean isFirstRun() {
    return systemConfig.isFirstRun();
  }

  @Override
  public boolean storesAndKeychainExist() {
    // All three files must exist in the configuration directory for this to return true.
    File tmsKeyStore = new File(System.getProperty(TMC_CONFIGURATION_DIRECTORY_PROPERTY, TMC_CONFIGURATION_DEFAULT_DIRECTORY) + "tms-keystore");
    File tmsTrustStore = new File(System.getProperty(TMC_CONFIGURATION_DIRECTORY_PROPERTY, TMC_CONFIGURATION_DEFAULT_DIRECTORY) + "tms-truststore");
    File keychain = new File(System.getProperty(TMC_CONFIGURATION_DIRECTORY_PROPERTY, TMC_CONFIGURATION_DEFAULT_DIRECTORY) + "keychain");

    return (tmsKeyStore.exists() && tmsTrustStore.exists() && keychain.exists());
  }

  @Override
  public String getTmcConfigurationDirectory() {
    return System.getProperty(TMC_CONFIGURATION_DIRECTORY_PROPERTY, TMC_CONFIGURATION_DEFAULT_DIRECTORY);
  }

  @Override
  public synchronized boolean isAuthenticationEnabled() {
    // Authentication counts as enabled only when the static HAS_LICENSE flag is also set, whatever
    // the stored value.
    return TMSEnvironmentLoaderListener.HAS_LICENSE && systemConfig.isAuthenticationEnabled();
  }

  @Override
  public boolean isTmsTruststoreUsedForHttpsAgents() {
    return systemConfig.isUseTmsTruststore();
  }

  @Override
  public synchronized void setAuthenticationEnabled(boolean authenticationEnabled) throws ServiceExecutionException {
    // While firstRun is still set and the keystore, truststore and keychain all exist, truststore
    // use is switched on; firstRun is cleared just after, so this check can fire only on the first
    // call.
    if (systemConfig.isFirstRun() && storesAndKeychainExist()) {
      systemConfig.setUseTmsTrustore(true);
    }

    systemConfig.setAuthenticationEnabled(authenticationEnabled);
    systemConfig.setFirstRun(false);
    try {
      saveSystemConfigFile();
    } catch (IOException e) {
      LOG.error("Impossible to persist system settings to settings.xml", e);
      throw new ServiceExecutionException(e);
    }
  }

  @Override
  public synchronized void setAndSaveTmsTrustoreUsedForHttpsAgents(boolean useTmsTrustore) throws ServiceExecutionException {
    // Unlike setAuthenticationEnabled, this leaves firstRun unchanged.
    systemConfig.setUseTmsTrustore(useTmsTrustore);
    try {
      saveSystemConfigFile();
    } catch (IOException e) {
      LOG.error("Impossible to persist system settings to settings.xml", e);
      throw new ServiceExecutionException(e);
    }
  }
  
  /**
   * Copies the three values into the shared Properties and overwrites the whole file; any other
   * keys read at load time are written back as well.
   */
  private void saveSystemConfigFile() throws IOException {
    defaultProps.put(IS_FIRST_RUN, Boolean.toString(systemConfig.isFirstRun()));
    defaultProps.put(AUTHENTICATION_ENABLED, Boolean.toString(systemConfig.isAuthenticationEnabled()));
    defaultProps.put(USE_TMS_TRUST_STORE_FOR_HTTPS_AGENTS, Boolean.toString(systemConfig.isUseTmsTruststore()));
    FileOutputStream out = new FileOutputStream(systemConfigFile);
    try {
      defaultProps.store(out, "TMC system settings");
    } finally {
      out.close();
    }
  }
}
