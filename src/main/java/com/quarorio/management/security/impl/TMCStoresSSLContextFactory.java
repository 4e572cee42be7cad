/*
 * Builds a TLS SSLContext from two store files. Each store's password is looked up in the
 * keychain, then the store is loaded from disk. The keystore feeds the key managers and the
 * truststore feeds the trust managers. Each call to create reads the files and the keychain again
 * and returns a new context.
 */
package com.quarorio.management.security.impl;

import com.quarorio.management.keychain.URIKeyName;
import com.quarorio.management.security.KeyChainAccessor;
import com.quarorio.management.security.SSLContextFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * An SSL context over the TMS keystore and truststore. The password of each store is the keychain
 * entry under the store file's URI (e.g. file:/home/me/.tc/mgmt/tms-keystore); the keystore's
 * password also unlocks its key.
 */
public class TMCStoresSSLContextFactory implements SSLContextFactory {

  private final KeyChainAccessor keyChainAccessor;
  private final String keyStorePath;
  private final String trustStorePath;

  public TMCStoresSSLContextFactory(KeyChainAccessor keyChainAccessor, String keyStorePath, String trustStorePath) {
    this.keyChainAccessor = keyChainAccessor;
    this.keyStorePath = keyStorePath;
    this.trustStorePath = trustStorePath;
  }

  public SSLContext create() throws NoSuchAlgorithmException, IOException, KeyStoreException, CertificateException,
      UnrecoverableKeyException, KeyManagementException {
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    // The same chars both open the keystore and unlock its private keys in kmf.init, so the keys
    // must share the store's password.
    char[] keyStorePassword = password(keyChainAccessor, keyStorePath);
    kmf.init(loadStore(keyStorePath, keyStorePassword), keyStorePassword);
    SSLContext sslContext = SSLContext.getInstance("TLS");
    // Passing null as the SecureRandom lets the JSSE provider pick its default source.
    sslContext.init(kmf.getKeyManagers(), trustManagerFactory(keyChainAccessor, trustStorePath).getTrustManagers(), null);
    return sslContext;
  }

  /**
   * This method is package-visible and static, so it can build trust managers from a truststore
   * without a whole factory instance.
   */
  static TrustManagerFactory trustManagerFactory(KeyChainAccessor accessor, String trustStorePath)
      throws NoSuchAlgorithmException, IOException, KeyStoreException, CertificateException {
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmf.init(loadStore(trustStorePath, password(accessor, trustStorePath)));
    return tmf;
  }

  /**
   * The store type is the JVM default. The stream is closed in the finally block even when load
   * throws, for example on a wrong password.
   */
  private static KeyStore loadStore(String path, char[] password)
      throws NoSuchAlgorithmException, IOException, KeyStoreException, CertificateException {
    KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
    InputStream in = new FileInputStream(path);
    try {
      store.load(in, password);
    } finally {
      in.close();
    }
    return store;
  }

  private static char[] password(KeyChainAccessor accessor, String path) throws IOException {
    // The alias is the absolute file URI of the path. A relative path such as "tms-keystore"
    // resolves against the working directory before it becomes a URI.
    URIKeyName alias = new URIKeyName(new File(path).toURI());
    byte[] secret = accessor.retrieveSecret(alias);
    // A missing entry becomes an IOException naming the alias, so create fails instead of opening
    // a store without a password.
    if (secret == null) {
      throw new IOException("Missing keychain entry for " + alias);
    }
    // The secret's bytes are decoded as UTF-8, matching how the keychain accessor encodes them.
    return new String(secret, Charset.forName("UTF-8")).toCharArray();
  }
}
