/*
 * Signs outgoing Jersey client requests when the request property SECURITY_ENABLED is true. Each
 * such request gets a fresh ticket from the monitor. Unless client-certificate auth is flagged, it
 * also gets an HMAC over the ticket, the identity token and the target base URI, keyed by the
 * keychain secret stored for that URI. When security is off, the identity-token header is removed
 * instead, and in every case the request then moves on down the filter chain.
 */
package com.quarorio.management.security.web.jersey;

import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientRequest;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.filter.ClientFilter;
import com.quarorio.management.keychain.URIKeyName;
import com.quarorio.management.security.HMACBuilder;
import com.quarorio.management.security.KeyChainAccessor;
import com.quarorio.management.security.RequestTicketMonitor;

import java.net.URI;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.ws.rs.core.MultivaluedMap;

public final class TMSRequestSecurityClientFilter extends ClientFilter {
  private final RequestTicketMonitor monitor;
  private final KeyChainAccessor accessor;

  public TMSRequestSecurityClientFilter( RequestTicketMonitor monitor, KeyChainAccessor accessor ) {
    this.monitor = monitor;
    this.accessor = accessor;
  }

  @Override
  public ClientResponse handle( ClientRequest cr ) throws ClientHandlerException {
    boolean securityEnabled = (Boolean) cr.getProperties().get("SECURITY_ENABLED");
    if (securityEnabled) {
      Object clientCertAuthEnabledAsObject = cr.getProperties().get("CLIENT_CERT_AUTH_ENABLED");
      // An absent CLIENT_CERT_AUTH_ENABLED property counts as false, so HMAC signing is the
      // default path.
      boolean useClientCertAuth = clientCertAuthEnabledAsObject != null ? (Boolean) clientCertAuthEnabledAsObject : false;
      MultivaluedMap<String, Object> headers = cr.getHeaders();

      String ticket = monitor.issueRequestTicket();
      headers.putSingle("req-ticket", ticket);
      // A null ticket aborts the request with ClientHandlerException before the next filter is
      // called.
      if (ticket == null) {
        throw new ClientHandlerException("Failed to obtain request ticket for security.");
      }
      // With client-cert auth only the ticket header is added; the alias and signature headers are
      // set on this path alone.
      if (!useClientCertAuth) {
        // The caller must already have set a tc-identity-token header; only its first value is
        // signed.
        String sessId = (String) headers.get("tc-identity-token").get(0);
        URIKeyName alias = new URIKeyName((URI) cr.getProperties().get("CLIENT_BASE_URI"));
        headers.putSingle("alias", alias);
        try {
          byte[] keyMaterial = accessor.retrieveSecret(alias);
          if (keyMaterial == null) {
            throw new RuntimeException("Missing keychain entry for URL [" + alias + "]");
          }

          // The signature covers ticket, identity token and base URI in that order, so changing
          // the order or the set of components changes the encoded value.
          headers.putSingle("signature", HMACBuilder.getInstance(keyMaterial)
              .addMessageComponent(ticket)
              .addMessageComponent(sessId)
              .addMessageComponent(alias.getURI().toString())
              .buildEncoded());
        } catch (NoSuchAlgorithmException e) {
          // Both checked exceptions from building the HMAC are rethrown unchecked, so callers see
          // a RuntimeException here rather than a ClientHandlerException.
          throw new RuntimeException("BUG Alert! Failed to create signed hash.", e);
        } catch (InvalidKeyException e) {
          throw new RuntimeException("BUG Alert! Failed to create signed hash.", e);
        }
      }
    } else {
      cr.getHeaders().remove("tc-identity-token");
    }

    return getNext().handle(cr);
  }
}
