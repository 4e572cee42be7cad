/*
 * Single-method contract for building an SSLContext; implementations may load stores, keys and URI
 * aliases, hence the long list of checked failures create can throw.
 */
package com.quarorio.management.security;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;

/**
 * Builds the SSL context that the Jersey clients use toward HTTPS agents.
 */
public interface SSLContextFactory {

  SSLContext create() throws NoSuchAlgorithmException, IOException, KeyStoreException, CertificateException,
      UnrecoverableKeyException, KeyManagementException, URISyntaxException;
}
