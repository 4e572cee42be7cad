package com.quarorio.management.security.web.shiro;

import java.io.File;

import org.apache.shiro.config.ConfigurationException;
import org.apache.shiro.config.Ini;
import org.apache.shiro.web.env.IniWebEnvironment;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Web environment which loads the TMS shiro.ini file from the TMC configuration directory.
 */
public class TMSIniWebEnvironment extends IniWebEnvironment {
  private static final Logger log = LoggerFactory.getLogger( TMSIniWebEnvironment.class );

  public static final String TMC_CONFIGURATION_DIRECTORY_PROPERTY = "com.tc.management.config.directory";
  private static final String TMC_CONFIGURATION_DEFAULT_DIRECTORY = System.getProperty( "user.home" ) + System.getProperty( "file.separator" ) + ".tc" + System.getProperty( "file.separator" ) + "mgmt" + System.getProperty( "file.separator" );
  /**
   * Uses the directory from the system property, or ~/.tc/mgmt/ by default. The file name is
   * appended directly, so a property value needs a trailing separator.
   */
  private static final String CONFIG_LOCATION = System.getProperty( TMC_CONFIGURATION_DIRECTORY_PROPERTY, TMC_CONFIGURATION_DEFAULT_DIRECTORY) + "shiro.ini";
  private static final String GLOBAL_SETTINGS_CONFIG_LOCATION = System.getProperty( TMC_CONFIGURATION_DIRECTORY_PROPERTY, TMC_CONFIGURATION_DEFAULT_DIRECTORY) + "settings.ini";

  public void init() {
    log.info( "Using customed TMS shiro.ini file at : " + CONFIG_LOCATION );
    Ini ini = null;

    try {
      // The second argument marks the file as required, so a missing file raises
      // ConfigurationException.
      ini = createIni( "file://" + CONFIG_LOCATION , true ); //config is found, we have to use this shiro.ini
    } catch (ConfigurationException e) {
      //we could not find the config, so we delete the global config file
      log.error( CONFIG_LOCATION + " does noes exist; you have to restart and configure TMC global configuration" );
      File globalConfigFile = new File( GLOBAL_SETTINGS_CONFIG_LOCATION );
      // Per the log message, TMC global configuration must be set up again after a restart. The
      // exception is rethrown, so startup still fails.
      globalConfigFile.delete();
      throw e;
    }

    // configure() builds the environment from the ini, so setIni must come first.
    setIni( ini );
    configure();
  }
}
