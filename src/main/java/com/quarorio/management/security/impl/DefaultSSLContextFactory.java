package com.quarorio.management.security.impl;

import com.quarorio.management.security.SSLContextFactory;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

/**
 * The JDK's default SSL context, with its default truststore.
 */
public class DefaultSSLContextFactory implements SSLContextFactory {

  public SSLContext create() throws NoSuchAlgorithmException {
    return SSLContext.getDefault();
  }
}
