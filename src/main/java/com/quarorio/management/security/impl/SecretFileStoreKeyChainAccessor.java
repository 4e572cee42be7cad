package com.quarorio.management.security.impl;

import com.quarorio.management.keychain.URIKeyName;
import com.quarorio.management.security.KeyChainAccessor;
import com.quarorio.management.security.KeychainInitializationException;
import com.quarorio.management.security.web.shiro.TMSEnvironmentLoaderListener;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The keychain file "keychain" of the config directory: one entry a line, the alias URI, one space,
 * then the secret as text. Lines starting with '#' are comments. The file is read at every lookup,
 * so an entry added later is found without a restart.
 */
public class SecretFileStoreKeyChainAccessor implements KeyChainAccessor {

  private static final Logger LOG = LoggerFactory.getLogger(SecretFileStoreKeyChainAccessor.class);
  private static final Charset UTF8 = Charset.forName("UTF-8");

  private final File keychainFile;

  public SecretFileStoreKeyChainAccessor() throws KeychainInitializationException {
    this.keychainFile = inConfigDirectory("keychain");
    if (!keychainFile.isFile()) {
      throw new KeychainInitializationException("No keychain file at " + keychainFile.getAbsolutePath());
    }
  }

  /**
   * The named file of the config directory (system property
   * TMC_CONFIGURATION_DIRECTORY_PROPERTY, ending with a separator, else ~/.tc/mgmt/).
   */
  static File inConfigDirectory(String name) {
    String home = System.getProperty("user.home") + File.separator + ".tc" + File.separator + "mgmt" + File.separator;
    return new File(System.getProperty(TMSEnvironmentLoaderListener.TMC_CONFIGURATION_DIRECTORY_PROPERTY, home) + name);
  }

  public byte[] retrieveSecret(URIKeyName alias) {
    try {
      for (String line : Files.readAllLines(keychainFile.toPath(), UTF8)) {
        int separator = line.indexOf(' ');
        if (!line.startsWith("#") && separator > 0 && line.substring(0, separator).equals(alias.toString())) {
          return line.substring(separator + 1).getBytes(UTF8);
        }
      }
    } catch (IOException e) {
      LOG.warn("Failed to read the keychain file " + keychainFile.getAbsolutePath(), e);
    }
    return null;
  }
}
