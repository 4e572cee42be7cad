package com.quarorio.management.security.shiro.web.filter;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.codec.Base64;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.web.filter.authc.FormAuthenticationFilter;
import org.apache.shiro.web.util.WebUtils;

/**
 * Authentication filter which handles requests carrying an HTTP Basic 'Authorization' header and falls back to the
 * form login scheme for all other requests.
 */
public class TCBasicWithFormFallbackAuthenticationFilter extends FormAuthenticationFilter {
  /**
   * Set by onAccessDenied for the request its thread handles, then read by createToken,
   * onLoginSuccess and onLoginFailure to choose between Basic and form handling.
   */
  private final ThreadLocal<Boolean> isBasicAuth = new ThreadLocal<Boolean>();
  private static final String AUTHORIZATION_HEADER = "Authorization";

  /**
   * If the request has an 'Authorization: Basic' header, then execute a login attempt otherwise fall back to the
   * form authentication handling.
   */
  protected boolean onAccessDenied( ServletRequest request, ServletResponse response ) throws Exception {
    // A failed Basic login ends here with a 401 and no redirect. Returning false stops the filter
    // chain.
    if (isBasicLoginAttempt(request, response)) {
      this.isBasicAuth.set(true);
      if (!executeLogin(request, response)) {
        HttpServletResponse httpResponse = WebUtils.toHttp(response);
        httpResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        return false;
      }
      return true;
    }

    this.isBasicAuth.set(false);
    return super.onAccessDenied(request, response);
  }

  private boolean isBasicLoginAttempt( ServletRequest request, ServletResponse response ) {
    HttpServletRequest httpRequest = WebUtils.toHttp(request);
    String authzHeader = httpRequest.getHeader(AUTHORIZATION_HEADER);
    // The prefix test ignores case, so "Basic", "BASIC" and "basic" all count as Basic attempts.
    return authzHeader != null && authzHeader.toLowerCase().startsWith("basic");
  }

  /**
   * Responds with a 401 status without sending any challenge header.
   */
  protected boolean sendChallenge( ServletRequest request, ServletResponse response ) {
    // Only the status is set. Returning false tells the caller the response has been handled.
    HttpServletResponse httpResponse = WebUtils.toHttp(response);
    httpResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
    return false;
  }

  protected boolean onLoginSuccess( AuthenticationToken token, Subject subject, ServletRequest request, ServletResponse response ) throws Exception {
    // For Basic requests, success just lets the request continue, instead of redirecting as the
    // form flow does.
    if (Boolean.TRUE.equals(this.isBasicAuth.get())) {
      return true;
    }
    return super.onLoginSuccess(token, subject, request, response);
  }

  protected boolean onLoginFailure( AuthenticationToken token, AuthenticationException e, ServletRequest request, ServletResponse response ) {
    // Returning false makes onAccessDenied answer with 401 rather than falling back to form
    // handling.
    if (Boolean.TRUE.equals(this.isBasicAuth.get())) {
      return false;
    }
    return super.onLoginFailure(token, e, request, response);
  }

  protected AuthenticationToken createToken( ServletRequest request, ServletResponse response ) {
    if (Boolean.TRUE.equals(this.isBasicAuth.get())) {
      HttpServletRequest httpRequest = WebUtils.toHttp(request);
      String authorizationHeader = httpRequest.getHeader(AUTHORIZATION_HEADER);
      if (authorizationHeader == null || authorizationHeader.length() == 0) {
        // Create an empty authentication token since there is no
        // Authorization header.
        return createToken("", "", request, response);
      }

      // prinCred is null when the header has no second space-separated token, e.g. "Basic" on its
      // own.
      String[] prinCred = getPrincipalsAndCredentials(authorizationHeader, request);
      if (prinCred != null && prinCred.length >= 2) {
        String username = prinCred[0];
        String password = prinCred[1];

        return createToken(username, password, request, response);
      } else {
        // A decoded value with no colon, e.g. "alice", gives ["alice"], so the token has user
        // "alice" and an empty password.
        String username = (prinCred == null || prinCred.length == 0) ? "" : prinCred[0];
        return createToken(username, "", request, response);
      }
    }
    return super.createToken(request, response);
  }

  private String[] getPrincipalsAndCredentials( String authorizationHeader, ServletRequest request ) {
    if (authorizationHeader == null) {
      return null;
    }

    // Splits on single spaces, so "Basic  abc" with two spaces yields an empty second token.
    String[] authTokens = authorizationHeader.split(" ");
    if (authTokens == null || authTokens.length < 2) {
      return null;
    }
    String encoded = authTokens[1]; //Should be the 2nd token after the 'Basic' scheme name.
    //Base64 decode the data
    String decoded = Base64.decodeToString(encoded);
    //get the userName and password from the credentials:
    String[] credentials = decoded.split(":", 2);
    // The limit of 2 keeps any further colons in the password: "bob:a:b" gives ["bob", "a:b"].
    return credentials;
  }
}
