/*
 * Builds Jersey clients that always carry the filter given at construction. For HTTPS base URIs,
 * when an SSL context factory is present, it also attaches HTTPS properties holding an SSL context
 * and a host name verifier. Each checked failure from building the SSL context is wrapped in a
 * RuntimeException whose message names the kind of store or key problem.
 */
package com.quarorio.management.services.impl;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.filter.ClientFilter;
import com.sun.jersey.client.urlconnection.HTTPSProperties;
import com.quarorio.management.security.SSLContextFactory;
import com.quarorio.management.services.JerseyClientFactory;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

/**
 * Default implementation of the client factory.
 */
public final class DfltJerseyClientFactory implements JerseyClientFactory  {

  private final ClientFilter clientFilter;
  private final SSLContextFactory sslCtxtFactory;

  public DfltJerseyClientFactory(final ClientFilter clientFilter, final SSLContextFactory sslCtxtFactory) {
    this.clientFilter = clientFilter;
    this.sslCtxtFactory = sslCtxtFactory;
  }

  public Client createClient(final ClientConfig clientConfig) {

    // The caller must put a URI under CLIENT_BASE_URI; its scheme alone decides whether SSL setup
    // runs, compared without case so "HTTPS" also matches.
    URI baseURI = (URI) clientConfig.getProperties().get(JerseyClientFactory.CLIENT_BASE_URI);

    if (sslCtxtFactory != null && baseURI.getScheme().equalsIgnoreCase("https")) {
      SSLContext sslCtxt;
      try {
        // The factory is asked for a context on every createClient call.
        sslCtxt = sslCtxtFactory.create();
      } catch (NoSuchAlgorithmException e) {
        throw new RuntimeException("Failure instantiating TMS Jersey client due to invalid KeyManagerFactory algorithm.", e);
      } catch (IOException e) {
        throw new RuntimeException("Failure instantiating TMS Jersey client due to inability to load keyStore.", e);
      } catch (KeyStoreException e) {
        throw new RuntimeException("Failure instantiating TMS Jersey client due to invalid KeyStore type.", e);
      } catch (CertificateException e) {
        throw new RuntimeException("Failure instantiating TMS Jersey client due to invalid certificates in a KeyStore.", e);
      } catch (UnrecoverableKeyException e) {
        throw new RuntimeException("Failure instantiating TMS Jersey client due to bad key in a KeyStore.", e);
      } catch (KeyManagementException e) {
        throw new RuntimeException("Failure instantiating TMS Jersey client due to one or more invalid keys in a KeyStore.", e);
      } catch (URISyntaxException e) {
        throw new RuntimeException("Failure instantiating TMS Jersey client due to bad store location.", e);
      }

      HostnameVerifier hostnameVerifier;
      // Boolean.getBoolean reads a system property, so only -Dtc.ssl.disableHostnameVerifier=true
      // selects the verifier below that returns true for every host; otherwise the JDK default
      // verifier of HttpsURLConnection is used.
      if (Boolean.getBoolean("tc.ssl.disableHostnameVerifier")) {
        hostnameVerifier = new HostnameVerifier() {

          @Override
          public boolean verify(String hostname, SSLSession session) {
            return true;
          }
        };
      } else {
        hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
      }

      // The HTTPS properties are written into the caller's ClientConfig, so that object is changed
      // as a side effect before Client.create reads it.
      clientConfig.getProperties().put(
          HTTPSProperties.PROPERTY_HTTPS_PROPERTIES, new HTTPSProperties(hostnameVerifier, sslCtxt));
    }


    Client c = Client.create(clientConfig);
    // The filter is added after creation and outside the HTTPS branch, so plain HTTP clients get
    // it too.
    c.addFilter(clientFilter);
    return c;
  }

}
