/*
 * Keeps one agent configuration per user name, each stored as <user>.xml in a server subdirectory
 * of the management configuration directory, and caches the loaded Config objects in a map keyed
 * by user name. The constructor loads every existing .xml file; each per-user call reuses the
 * cached Config or loads it on first use, creating the file from a classpath template when absent.
 * Edits change only the in-memory Config until saveConfig writes it back through a
 * backup-then-replace sequence. An Observer can be registered and is attached to loaded and
 * later-loaded configs.
 */
package com.quarorio.management.services.impl;

import com.quarorio.management.config.Agent;
import com.quarorio.management.config.Config;
import com.quarorio.management.services.ConfigService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.Set;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.quarorio.management.ServiceExecutionException;

/**
 * Maintains the configuration for the agents that the TMS monitors.  It reads the configuration from a file stored
 * in the user's home directory.
 *
 */
public final class FileConfigService implements ConfigService {

  /* private member data */
  private static final Logger                  LOG                       = LoggerFactory.getLogger(ConfigService.class);
  /**
   * When this system property is set it replaces the default base directory, the .tc/mgmt folder
   * under the user's home.
   */
  private static final String                  TMC_CONFIGURATION_DIRECTORY_PROPERTY = "com.tc.management.config.directory";
  private static final String TMC_CONFIGURATION_DEFAULT_DIRECTORY = System.getProperty("user.home") + "/.tc/mgmt";
  private static String                        TMC_CONFIGURATION_DIRECTORY          = System.getProperty(TMC_CONFIGURATION_DIRECTORY_PROPERTY) == null ? TMC_CONFIGURATION_DEFAULT_DIRECTORY : System
      .getProperty(TMC_CONFIGURATION_DIRECTORY_PROPERTY);
  /**
   * Every per-user file lives here, e.g. with the default base this is <home>/.tc/mgmt/server/.
   */
  private static File                          TMC_USER_SERVER_PREFERENCES_DIRECTORY = new File(TMC_CONFIGURATION_DIRECTORY + "/server/");
  
    static {
	// Runs once at class load, so the directory exists before the constructor lists it; a failed
	// mkdirs is not reported.
	if (!TMC_USER_SERVER_PREFERENCES_DIRECTORY.exists()) {
		TMC_USER_SERVER_PREFERENCES_DIRECTORY.mkdirs();
	}
    }
  
  private final Map<String, Config>            configs                   = new HashMap<String, Config>();
  /**
   * Only the latest registered observer is remembered and attached to configs loaded later.
   */
  private Observer                             observer;

  /* public member functions */

  public FileConfigService() {
    
    //create a FilenameFilter
    FilenameFilter filesEndingWithDotXmlFilter = new FilenameFilter() {

      public boolean accept(File dir, String name) {
        if (name.endsWith(".xml")) {
          return true;
        }
        return false;
      }
    };

    // Each matching file name minus its .xml suffix is taken as a user name, e.g. ops.xml loads
    // the config for user ops.
    File[] listFiles = TMC_USER_SERVER_PREFERENCES_DIRECTORY.listFiles(filesEndingWithDotXmlFilter);
    for (File file : listFiles) {
      loadConfig(file.getName().substring(0, file.getName().indexOf(".xml")));
    }
  }

  /**
   * Copy failures are only logged; loadConfig then falls back to an empty Config.
   */
  void createConfigFromTemplate(String tmpltConfigFileName, File cfgFile, String username) {
    LOG.info("Config file does not exists.  Creating one from template: " + tmpltConfigFileName);
    try {
      copyConfigFileFromClassPathResource(tmpltConfigFileName, cfgFile, username);
    } catch (IOException e) {
      LOG.warn("Failed to copy template config.", e);
    }
  }

  public Agent getAgent(String agentId, String username) {
    // This lookup-or-load line is shared by every per-user method: a cached Config is reused,
    // otherwise loadConfig reads or creates it and caches it.
    Config config = (configs.get(username) != null) ? configs.get(username) : loadConfig(username);
    return config.getAgent(agentId);
  }

  /**
   * Takes no user name: it gathers agents group by group from every config already in the cache,
   * so users whose config was never loaded contribute nothing.
   */
  public Collection<Agent> getAgents() {
    List<Agent> agents = new ArrayList<Agent>();
    for(Map.Entry<String, Config> configEntry : configs.entrySet()) {
      Set<String> groups = configEntry.getValue().getGroups();
      for (String group : groups) {
        Collection<Agent> agentsByGroup = configEntry.getValue().getAgentsByGroup(group);
        agents.addAll(agentsByGroup);
      }
    }
    return agents;
  }

  public Collection<Agent> getAgentsByGroup(String groupId, String username) {
    Config config = (configs.get(username) != null) ? configs.get(username) : loadConfig(username);
    return config.getAgentsByGroup(groupId);
  }

  private Config loadConfig(String username) {
    File configFile = new File(TMC_USER_SERVER_PREFERENCES_DIRECTORY, username + ".xml");
    if(!configFile.exists()) {
      // The template resource name can be overridden with com.tc.management.config.tmplt and
      // defaults to templateConfig.xml.
      String templateConfigFileName = System.getProperty("com.tc.management.config.tmplt", "templateConfig.xml");
      createConfigFromTemplate(templateConfigFileName, configFile, username);
    }
    // load the config
    Config lConfig = null;
    try {
      lConfig = loadConfigFromFile(configFile, username);
    } catch (IOException e) {
      // Read or parse failures are logged and the user gets an empty Config instead of an
      // exception.
      LOG.warn("Config file not found.  Creating empty one.");
    }
    // loadConfigFromFile also returns null for a missing file, which leads to the same empty
    // Config; the result replaces any cached entry for the user.
    Config config = (lConfig == null) ? new Config(username) : lConfig;
    configs.put(username, config);

    // The observer is attached before the notifications below, so it receives one agentsChanged
    // call per agent in each group.
    if (observer != null) {
      config.addObserver(observer);
    }

    //send config notifications
    for (String group : config.getGroups()) {
      for (Agent agent : config.getAgentsByGroup(group)) {
        config.agentsChanged(agent.getId());
      }
    }
    return config;
  }

  public Collection<String> getGroups(String username) {
    Config config = (configs.get(username) != null) ? configs.get(username) : loadConfig(username);
    return config.getGroups();
  }

  public boolean addGroup(String groupId, String username) {
    Config config = (configs.get(username) != null) ? configs.get(username) : loadConfig(username);
    return config.addGroup(groupId);
  }
  
  public boolean deleteGroup(String groupId, String username) {
    Config config = (configs.get(username) != null) ? configs.get(username) : loadConfig(username);
    return config.deleteGroup(groupId);
  }

  public boolean renameGroup(String oldGroupId, String newGroupId, String username) {
    Config config = (configs.get(username) != null) ? configs.get(username) : loadConfig(username);
    return config.renameGroup(oldGroupId, newGroupId);
  }

  public void deleteAgent(String agentId, String username) {
    Config config = (configs.get(username) != null) ? configs.get(username) : loadConfig(username);
    config.deleteAgent(agentId);
  }
  
  public boolean addAgent(Agent agent, String username) {
    Config config = (configs.get(username) != null) ? configs.get(username) : loadConfig(username);
    return config.addAgent(agent);
  }
  
  public boolean updateAgent(String agentId, Agent agent, String username) {
    Config config = (configs.get(username) != null) ? configs.get(username) : loadConfig(username);
    return config.updateAgent(agentId, agent);
  }

  /**
   * Saves the configuration to disk.
   */
  public boolean saveConfig(String username) throws ServiceExecutionException {
    boolean success = false;
    Config config = (configs.get(username) != null) ? configs.get(username) : loadConfig(username);
    File configFile = new File(TMC_USER_SERVER_PREFERENCES_DIRECTORY, username + ".xml");
    try {
      storeConfigInFile(config, configFile, username);
      success = true;
    } catch (IOException e) {
      throw new ServiceExecutionException("Failed to save config file.", e);
    } catch (JAXBException e) {
      throw new ServiceExecutionException("Failed to serialize config.", e);
    }
    return success;
  }

  /**
   * Replaces the observer used for future loads and adds it to each cached Config; an earlier
   * observer is never removed from those configs.
   */
  public void registerObserver(Observer observer) {
    this.observer = observer;
    for (Map.Entry<String, Config> configEntry : configs.entrySet()) {
      configEntry.getValue().addObserver(observer);
    }
  }

  /**
   * An existing file is first copied to a sibling whose name adds _tmp and the current time in
   * milliseconds, then deleted, the new content written and the backup removed; if writing fails
   * the backup is left behind. For a new file, missing parent directories are created.
   */
  void storeConfigInFile(Config cfg, File cfgFile, String username) throws IOException, JAXBException {
    boolean existingConfig = cfgFile.exists();

    File backFile = new File(cfgFile.getAbsolutePath() + "_tmp" + (System.currentTimeMillis()));
    if (existingConfig) {
      LOG.debug("Backing up config to: '" + backFile.getAbsolutePath() + "'");
      // copyConfigFile re-serializes through this same method; the backup path does not exist yet,
      // so that inner call takes the new-file branch and recurses no further.
      copyConfigFile(cfgFile, backFile, username);

      if (!cfgFile.delete()) {
        throw new IOException("Unable to delete existing configFile '" + cfgFile + "'");
      }
    } else if ((!cfgFile.getParentFile().exists() && !cfgFile.getParentFile().mkdirs())) {
      throw new IOException("Unable to create path '" + cfgFile.getParentFile() + "'");
    }

    LOG.info("Writing config to: '" + cfgFile.getAbsolutePath() + "'");
    Config.write(cfg, cfgFile);

    if (existingConfig) {
      LOG.debug("Removing back up config: '" + backFile.getAbsolutePath() + "'");
      if (!backFile.delete()) {
        throw new IOException("Unable to delete backup file '" + backFile + "'");
      }
    }
  }

  /**
   * Returns null for a missing file instead of throwing; callers treat null as no config.
   */
  Config loadConfigFromFile(final File src, String username) throws IOException {
    if (src.exists()) {
      FileInputStream fis;
      try {
        fis = new FileInputStream(src);
      } catch (FileNotFoundException e) {
        throw new IOException("Failure loading configuration file: " + src.getAbsolutePath(), e);
      }
      return loadConfigFromInputStream(fis, username);
    }
    return null;
  }

  /**
   * Closes the stream in every case, so callers hand over ownership; JAXB errors become
   * IOExceptions.
   */
  Config loadConfigFromInputStream(final InputStream src, String username) throws IOException {
    try {
      return Config.load(src,  username);
    } catch (JAXBException e) {
      throw new IOException("Failure loading configuration input stream.", e);
    } finally {
      try {
        src.close();
      } catch (IOException e) {
        LOG.warn("Failed to close config file input stream.", e);
      }
    }
  }

  /*****************************************************************************
   * private member functions
   ****************************************************************************/
  /**
   * Simply loads the source config into memory, then saves it to the destination.
   */
  private void copyConfigFile(File sourceFile, File destFile, String username) throws IOException {
    if (!sourceFile.exists()) {
      throw new IOException("Source file for copy " + sourceFile.getAbsolutePath() + " does not exist.");
    }
    try {
      Config tmpltConfig = loadConfigFromFile(sourceFile, username);
      storeConfigInFile(tmpltConfig, destFile, username);
    } catch (JAXBException e) {
      throw new IOException("Error serializing template config", e);
    }
  }

  private void copyConfigFileFromClassPathResource(String resourceName, File destFile, String username) throws IOException {
    // The template is looked up through the class loader, so it must be on the classpath under the
    // given name.
    InputStream src = FileConfigService.class.getClassLoader().getResourceAsStream(resourceName);

    try {
      Config tmpltConfig = loadConfigFromInputStream(src, username);
      storeConfigInFile(tmpltConfig, destFile, username);
    } catch (JAXBException e) {
      throw new IOException("Error serializing template config", e);
    }
  }
}
