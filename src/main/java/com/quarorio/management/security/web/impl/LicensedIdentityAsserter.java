/*
 * Authenticates a server-to-server request from four headers. The request ticket, alias and
 * session id are checked in turn, and the result is the UserInfo from the security context
 * manager. Any failure ends in an InvalidIAInteractionException, which wraps ticket, alias and
 * HMAC errors.
 */
package com.quarorio.management.security.web.impl;

import com.quarorio.management.keychain.URIKeyName;
import com.quarorio.management.security.Authorizer;
import com.quarorio.management.security.HMACBuilder;
import com.quarorio.management.security.InvalidIAInteractionException;
import com.quarorio.management.security.InvalidRequestTicketException;
import com.quarorio.management.security.KeyChainAccessor;
import com.quarorio.management.security.RequestIdentityAsserter;
import com.quarorio.management.security.RequestTicketMonitor;
import com.quarorio.management.security.shiro.ShiroSecurityContextManager;
import com.quarorio.management.user.UserInfo;

import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Checks a request that TMSRequestSecurityClientFilter signed: the ticket is redeemed (once), the
 * signature over ticket, identity token and alias is computed again with the alias's keychain
 * secret, and the identity token must be the session of a known user, who is returned.
 */
public class LicensedIdentityAsserter implements RequestIdentityAsserter {

  private final Authorizer authorizer;
  private final RequestTicketMonitor monitor;
  private final ShiroSecurityContextManager securityContextManager;
  private final KeyChainAccessor keyChainAccessor;

  public LicensedIdentityAsserter(Authorizer authorizer, RequestTicketMonitor monitor,
                                  ShiroSecurityContextManager securityContextManager, KeyChainAccessor keyChainAccessor) {
    this.authorizer = authorizer;
    this.monitor = monitor;
    this.securityContextManager = securityContextManager;
    this.keyChainAccessor = keyChainAccessor;
  }

  public UserInfo assertIdentity(HttpServletRequest request, HttpServletResponse response) throws InvalidIAInteractionException {
    String ticket = request.getHeader("req-ticket");
    String signature = request.getHeader("signature");
    String alias = request.getHeader("alias");
    String sessionId = request.getHeader("tc-identity-token");
    // All four headers must be present before any state changes, so a request missing one does not
    // consume its ticket.
    if (ticket == null || signature == null || alias == null || sessionId == null) {
      throw new InvalidIAInteractionException("Missing identity assertion header");
    }
    try {
      // The ticket is redeemed before the signature is checked. A request that fails later has
      // still used up its ticket, and it can never be replayed.
      monitor.redeemRequestTicket(ticket);
      // Constructing URIKeyName from the header text can throw the URISyntaxException caught
      // below.
      URIKeyName keyName = new URIKeyName(alias);
      byte[] key = keyChainAccessor.retrieveSecret(keyName);
      if (key == null) {
        throw new InvalidIAInteractionException("No keychain entry for " + alias);
      }
      // The HMAC covers the ticket, the session id and the alias URI in that order, with the
      // alias's keychain secret as key. A request signed over the same values with the same secret
      // produces the same encoded string.
      String expected = HMACBuilder.getInstance(key).addMessageComponent(ticket).addMessageComponent(sessionId)
          .addMessageComponent(keyName.getURI().toString()).buildEncoded();
      Charset utf8 = Charset.forName("UTF-8");
      // The two encoded strings are compared as UTF-8 bytes with MessageDigest.isEqual. Any
      // differing byte or length rejects the request.
      if (!MessageDigest.isEqual(expected.getBytes(utf8), signature.getBytes(utf8))) {
        throw new InvalidIAInteractionException("Invalid signature");
      }
    } catch (InvalidRequestTicketException e) {
      throw new InvalidIAInteractionException("Invalid request ticket", e);
    } catch (URISyntaxException e) {
      throw new InvalidIAInteractionException("Invalid alias " + alias, e);
    } catch (GeneralSecurityException e) {
      throw new InvalidIAInteractionException("Failed to compute the signature", e);
    }
    // With validate true, an expired or stopped session yields no principal.
    String principal = authorizer.getPrincipalBySessionId(sessionId, true);
    // A principal that the security context manager does not know also ends as "No user for the
    // identity token".
    UserInfo user = principal == null ? null : securityContextManager.getUser(principal);
    if (user == null) {
      throw new InvalidIAInteractionException("No user for the identity token");
    }
    return user;
  }
}
