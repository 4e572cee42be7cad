/*
 * Builds PKCS12 stores with the JDK's keytool once per class: two key pairs in separate keystores,
 * and a truststore holding only the certificate exported from tms-keystore. Each test writes a
 * keychain file that maps store file URIs to passwords. It then builds an SSLContext through
 * TMCStoresSSLContextFactory and tries a real TLS handshake over loopback to see what is trusted.
 * The generated files are removed after the class, and the trust-all property is cleared after
 * each test.
 */
package com.quarorio.management.security.impl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The TMS keystore and truststore (made with keytool, passwords in the keychain file) as the SSL
 * context factory and the ldaps socket factory use them.
 */
public class TMCStoresSSLContextFactoryTest {

  private static final File CONFIG_DIR = new File(System.getProperty("com.tc.management.config.directory"));
  /**
   * Lists every file the class creates, so removeStores can delete them all.
   */
  private static final String[] FILES = { "tms-keystore", "tms-truststore", "other-keystore", "tms.cer", "keychain" };

  private static String path(String name) {
    return new File(CONFIG_DIR, name).getAbsolutePath();
  }

  private static void keytool(String... args) throws Exception {
    String[] command = new String[args.length + 1];
    command[0] = System.getProperty("java.home") + "/bin/keytool";
    System.arraycopy(args, 0, command, 1, args.length);
    // A non-zero exit from keytool aborts setup and names the failing subcommand.
    if (new ProcessBuilder(command).redirectErrorStream(true).start().waitFor() != 0) {
      throw new IllegalStateException("keytool failed: " + args[0]);
    }
  }

  @BeforeClass
  public static void makeStores() throws Exception {
    CONFIG_DIR.mkdirs();
    for (String store : new String[] { "tms-keystore", "other-keystore" }) {
      keytool("-genkeypair", "-keystore", path(store), "-storepass", "ks-secret", "-keypass", "ks-secret", "-alias", store,
          "-dname", "CN=localhost", "-keyalg", "RSA", "-storetype", "PKCS12");
    }
    keytool("-exportcert", "-keystore", path("tms-keystore"), "-storepass", "ks-secret", "-alias", "tms-keystore", "-file", path("tms.cer"));
    // Only the tms-keystore certificate is trusted, so a server using other-keystore should be
    // rejected.
    keytool("-importcert", "-noprompt", "-keystore", path("tms-truststore"), "-storepass", "ts-secret", "-alias", "tms", "-file", path("tms.cer"),
        "-storetype", "PKCS12");
  }

  private static void keychain(String... storesAndPasswords) throws IOException {
    StringBuilder entries = new StringBuilder();
    // Arguments come as pairs of store name and password.
    for (int i = 0; i < storesAndPasswords.length; i += 2) {
      // Each keychain line holds the store file's URI, a space and its password.
      entries.append(new File(path(storesAndPasswords[i])).toURI()).append(' ').append(storesAndPasswords[i + 1]).append('\n');
    }
    Files.write(new File(CONFIG_DIR, "keychain").toPath(), entries.toString().getBytes("UTF-8"));
  }

  @AfterClass
  public static void removeStores() {
    for (String file : FILES) {
      new File(CONFIG_DIR, file).delete();
    }
  }

  @After
  public void trustChecked() {
    System.clearProperty("tc.ssl.trustAllCerts");
  }

  private static SSLContext context(String keyStore) throws Exception {
    // Every context uses the same truststore; only the keystore varies.
    return new TMCStoresSSLContextFactory(new SecretFileStoreKeyChainAccessor(), path(keyStore), path("tms-truststore")).create();
  }

  /**
   * Whether a client of clientSide completes a TLS handshake with a server presenting the key of
   * serverSide.
   */
  private static boolean handshake(SSLContext serverSide, SocketFactory clientSide) throws Exception {
    // A backlog of 1 suffices for the single client.
    final ServerSocket server = serverSide.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress());
    Thread accepting = new Thread() {
      @Override
      public void run() {
        try {
          // The accepting side must run its own handshake for the client's to finish; its failures
          // are swallowed, because only the client's outcome is reported.
          Socket socket = server.accept();
          try {
            ((SSLSocket) socket).startHandshake();
          } finally {
            socket.close();
          }
        } catch (IOException ignored) {
        }
      }
    };
    accepting.start();
    SSLSocket client = (SSLSocket) clientSide.createSocket(InetAddress.getLoopbackAddress(), server.getLocalPort());
    try {
      client.startHandshake();
      // Completion means the client trusted the server's certificate; an SSLException means it did
      // not.
      return true;
    } catch (SSLException e) {
      return false;
    } finally {
      client.close();
      // Joining the acceptor before closing the server socket keeps its thread from outliving the
      // call.
      accepting.join();
      server.close();
    }
  }

  @Test
  public void contextUsesTheKeystoreAndTrustsTheTruststore() throws Exception {
    keychain("tms-keystore", "ks-secret", "tms-truststore", "ts-secret", "other-keystore", "ks-secret");
    SSLContext tms = context("tms-keystore");
    assertTrue(handshake(tms, tms.getSocketFactory()));
    // The client is the same, but the server now presents the key the truststore lacks.
    assertFalse(handshake(context("other-keystore"), tms.getSocketFactory()));
  }

  @Test
  public void aStorePasswordMissingFromTheKeychainFails() throws Exception {
    // Only the keystore password is listed, so the truststore's password cannot be found and
    // creation throws IOException.
    keychain("tms-keystore", "ks-secret");
    try {
      context("tms-keystore");
      fail();
    } catch (IOException expected) {
    }
  }

  @Test
  public void ldapsSocketsTrustTheTmsTruststoreOrEverythingWhenAsked() throws Exception {
    keychain("tms-keystore", "ks-secret", "tms-truststore", "ts-secret", "other-keystore", "ks-secret");
    assertTrue(handshake(context("tms-keystore"), CustomTrustStoreSSLSocketFactory.getDefault()));
    assertFalse(handshake(context("other-keystore"), CustomTrustStoreSSLSocketFactory.getDefault()));
    // With trust-all set, the same untrusted server is accepted.
    System.setProperty("tc.ssl.trustAllCerts", "true");
    assertTrue(handshake(context("other-keystore"), CustomTrustStoreSSLSocketFactory.getDefault()));
  }
}
