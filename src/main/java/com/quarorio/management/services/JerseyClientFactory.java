package com.quarorio.management.services;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.config.ClientConfig;

/**
 * Factory for creating Jersey Client instances.  This is a higher level factory than what Jersey natively supplies
 * but is required for additional functionality such as SSL support.
 */
public interface JerseyClientFactory {

  /**
   * Key for Client Base URI from Jersey Client properties.
   */
  String CLIENT_BASE_URI = "CLIENT_BASE_URI";
  /**
   * Key for Client Certificate Authentication Feature Enabled from Jersey Client properties.
   */
  String CLIENT_CERT_AUTH_ENABLED = "CLIENT_CERT_AUTH_ENABLED";
  /**
   * Key for Security Feature Enabled from Jersey Client properties.
   */
  String SECURITY_ENABLED = "SECURITY_ENABLED";

  /**
   * Returns a configured instance of a jersey client per the <tt>clientConfig</tt> properties.
   *
   * @param clientConfig properties define the client that is to be created
   * @return configured instance of a jersey client.
   */
  Client createClient(ClientConfig clientConfig);
}
