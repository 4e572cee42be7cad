/*
 * Checks how FileSystemConfigService stores its flags in settings.ini under the configuration
 * directory and reads them back in a new instance. Each test starts with no settings file and with
 * the static licence flag off, and the keystore, truststore and keychain files are removed after
 * each test. The first run ends when authentication is set, which saves both flags, and on that
 * first run existing store files switch the truststore flag on.
 */
package com.quarorio.management.services.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quarorio.management.security.web.shiro.TMSEnvironmentLoaderListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class FileSystemConfigServiceTest {

  private static final File CONFIG_DIR = new File(System.getProperty(FileSystemConfigService.TMC_CONFIGURATION_DIRECTORY_PROPERTY));
  /**
   * Files created all together in the second test, after which storesAndKeychainExist reports
   * true.
   */
  private static final String[] STORES = { "tms-keystore", "tms-truststore", "keychain" };

  @Before
  public void fresh() {
    new File(CONFIG_DIR, "settings.ini").delete();
    // the licence stand-in refuses, as the listener finds at start
    TMSEnvironmentLoaderListener.HAS_LICENSE = false;
  }

  @After
  public void removeStores() {
    for (String store : STORES) {
      new File(CONFIG_DIR, store).delete();
    }
  }

  private static Properties settings() throws IOException {
    Properties settings = new Properties();
    // settings.ini must already exist here; otherwise FileInputStream throws
    // FileNotFoundException.
    FileInputStream in = new FileInputStream(new File(CONFIG_DIR, "settings.ini"));
    settings.load(in);
    in.close();
    return settings;
  }

  @Test
  public void firstRunEndsWhenAuthenticationIsSetAndTheFlagsArePersisted() throws Exception {
    FileSystemConfigService service = new FileSystemConfigService();
    assertTrue(service.isFirstRun());
    assertFalse(service.storesAndKeychainExist());
    // Setting authentication ends the first run and saves both properties as the strings "true"
    // and "false".
    service.setAuthenticationEnabled(true);
    assertEquals("true", settings().getProperty("authenticationEnabled"));
    assertEquals("false", settings().getProperty("useTmsTrustStoreForHttpsAgents"));

    FileSystemConfigService reloaded = new FileSystemConfigService();
    assertFalse(reloaded.isFirstRun());
    // The stored value is "true", but with the licence flag off the service reports false.
    assertFalse("no licence, no authentication", reloaded.isAuthenticationEnabled());
    reloaded.setAndSaveTmsTrustoreUsedForHttpsAgents(true);
    assertTrue(new FileSystemConfigService().isTmsTruststoreUsedForHttpsAgents());
  }

  @Test
  public void storesFoundOnTheFirstRunSwitchTheTmsTruststoreOn() throws Exception {
    CONFIG_DIR.mkdirs();
    for (String store : STORES) {
      new File(CONFIG_DIR, store).createNewFile();
    }
    FileSystemConfigService service = new FileSystemConfigService();
    assertTrue(service.storesAndKeychainExist());
    // On the first run, with all three store files present, this also switches the truststore flag
    // on.
    service.setAuthenticationEnabled(false);
    assertTrue(service.isTmsTruststoreUsedForHttpsAgents());
    service.setAndSaveTmsTrustoreUsedForHttpsAgents(false);
    // No longer the first run, so setting authentication leaves the truststore flag off.
    service.setAuthenticationEnabled(true);
    assertFalse("only the first run does it", service.isTmsTruststoreUsedForHttpsAgents());
  }
}
