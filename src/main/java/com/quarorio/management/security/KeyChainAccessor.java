package com.quarorio.management.security;

import com.quarorio.management.keychain.URIKeyName;

/**
 * Reads secrets kept under a URI alias.
 */
public interface KeyChainAccessor {

  /**
   * Returns null when the keychain holds nothing under the alias.
   */
  byte[] retrieveSecret(URIKeyName alias);
}
