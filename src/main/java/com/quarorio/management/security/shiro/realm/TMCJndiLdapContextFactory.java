/*
 * Supplies the LDAP system user's password from a keychain instead of from configuration.
 * getSystemPassword finds a keychain accessor on first use and builds an alias from the URL and
 * the plain system username. It then decodes the stored secret as UTF-8, returning null when
 * nothing can be read.
 */
package com.quarorio.management.security.shiro.realm;

import com.quarorio.management.keychain.URIKeyName;
import com.quarorio.management.security.KeyChainAccessor;
import com.quarorio.management.security.KeychainInitializationException;
import com.quarorio.management.security.impl.SecretFileStoreKeyChainAccessor;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.quarorio.management.ServiceLocator;

/**
 * Credentials stored in a keychain
 */
public class TMCJndiLdapContextFactory extends TCJndiLdapContextFactory {
  private static final Logger log = LoggerFactory.getLogger(ActiveDirectoryRealm.class);
  /**
   * Null until injected through setKeyChainAccessor or resolved by getSystemPassword; once set, it
   * is reused by later calls.
   */
  private KeyChainAccessor keyChainAccessor;

  /**
   * return the system password associated with the system username in the keychain
   * @return the password, or null if no systemPassword found
   */
  public String getSystemPassword() {
    if (getSystemUsername() == null) {
      return null;
    }
    // Lookup order is an injected accessor, then one from ServiceLocator (an IllegalStateException
    // there is ignored), then a new SecretFileStoreKeyChainAccessor; only a failure of the last
    // one is thrown.
    if (keyChainAccessor == null) {
      try {
        keyChainAccessor = ServiceLocator.locate(KeyChainAccessor.class);
      } catch (IllegalStateException e) {
        // ignore
      }
      if (keyChainAccessor == null) {
        try {
          keyChainAccessor = new SecretFileStoreKeyChainAccessor();
        } catch (KeychainInitializationException e) {
          throw new RuntimeException("impossible to initialize the keychain", e);
        }
      }
    }
    // The alias uses the plain username, not the DN that LDAP mode binds with.
    String aliasFromSystemUsernameAndUrl = getAliasFromSystemUsernameAndUrl(getUrl(), getSimpleSystemUsername());
    String decodedSystemPassword = null;
    // Read failures are logged at debug level and leave the result null, which
    // connectAndCheckConfiguration reports as a missing keychain password.
    try {
      byte[] secret = keyChainAccessor.retrieveSecret(new URIKeyName(aliasFromSystemUsernameAndUrl));
      decodedSystemPassword = new String(secret, "UTF-8");
    } catch (URISyntaxException e) {
      log.debug("Impossible to access the keychain !", e);
    } catch (UnsupportedEncodingException e) {
      log.debug("Impossible to read the systempassword for " + aliasFromSystemUsernameAndUrl, e);
    } catch (NullPointerException e) {
      log.debug("Impossible to read the systempassword for " + aliasFromSystemUsernameAndUrl, e);
    }
    return decodedSystemPassword;
  }

  String getAliasFromSystemUsernameAndUrl(final String url, final String systemUsername) {
    String[] split = url.split("://");
    return split[0] + "://" + systemUsername + "@" + split[1];
  }

  public void setKeyChainAccessor(final KeyChainAccessor keyChainAccessor) {
    this.keyChainAccessor = keyChainAccessor;
  }
}
