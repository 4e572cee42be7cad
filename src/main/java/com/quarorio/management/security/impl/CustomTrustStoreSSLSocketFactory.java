/*
 * An SSLSocketFactory that builds its own TLS context in the constructor and hands every socket
 * call to that context's factory. The constructor picks the trust managers, either one accept-all
 * manager or those of the truststore loaded through TMCStoresSSLContextFactory. getDefault returns
 * a new instance on each call, so each call builds the context, and loads the store, again.
 */
package com.quarorio.management.security.impl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.cert.X509Certificate;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The socket factory that JNDI uses for ldaps URLs (named by class in the LDAP environment, and
 * obtained through the static getDefault()). Its sockets trust the certificates of the TMS
 * truststore (tms-truststore in the config directory, password in the keychain under its file
 * URI), or every certificate when the system property tc.ssl.trustAllCerts is true.
 */
public class CustomTrustStoreSSLSocketFactory extends SSLSocketFactory {

  private final SSLSocketFactory delegate;

  public CustomTrustStoreSSLSocketFactory() {
    try {
      TrustManager[] trustManagers;
      // Boolean.getBoolean is true only when the property equals "true", ignoring case; a missing
      // or other value loads the truststore.
      if (Boolean.getBoolean("tc.ssl.trustAllCerts")) {
        trustManagers = new TrustManager[] { new TrustAllManager() };
      } else {
        trustManagers = TMCStoresSSLContextFactory.trustManagerFactory(new SecretFileStoreKeyChainAccessor(),
            SecretFileStoreKeyChainAccessor.inConfigDirectory("tms-truststore").getPath()).getTrustManagers();
      }
      SSLContext sslContext = SSLContext.getInstance("TLS");
      // A null key manager array means the sockets present no client certificate; a null
      // SecureRandom lets the provider choose its own.
      sslContext.init(null, trustManagers, null);
      delegate = sslContext.getSocketFactory();
    } catch (Exception e) {
      throw new IllegalStateException("Failed to set up the TMS truststore for ldaps", e);
    }
  }

  public static SocketFactory getDefault() {
    return new CustomTrustStoreSSLSocketFactory();
  }

  @Override
  public String[] getDefaultCipherSuites() {
    return delegate.getDefaultCipherSuites();
  }

  @Override
  public String[] getSupportedCipherSuites() {
    return delegate.getSupportedCipherSuites();
  }

  @Override
  public Socket createSocket() throws IOException {
    return delegate.createSocket();
  }

  @Override
  public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
    return delegate.createSocket(s, host, port, autoClose);
  }

  @Override
  public Socket createSocket(String host, int port) throws IOException {
    return delegate.createSocket(host, port);
  }

  @Override
  public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
    return delegate.createSocket(host, port, localHost, localPort);
  }

  @Override
  public Socket createSocket(InetAddress host, int port) throws IOException {
    return delegate.createSocket(host, port);
  }

  @Override
  public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
    return delegate.createSocket(address, port, localAddress, localPort);
  }

  /**
   * Accepts every client and server chain by doing nothing in both checks, and names no accepted
   * issuers.
   */
  private static final class TrustAllManager implements X509TrustManager {

    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) {
    }

    public X509Certificate[] getAcceptedIssuers() {
      return new X509Certificate[0];
    }
  }
}
