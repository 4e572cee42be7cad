/*
 * Logs a client in to a server's management pages with a form POST and then reads a CSRF token
 * from a response header of the index page; logout posts to the logout path. The constructor
 * derives all three URLs from the scheme, host and port of the URL it is given. The same
 * HttpClient instance serves all calls.
 */
package com.quarorio.management.cli.rest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class LoginManager {
  private static final String LOGIN_PAGE_LOCATION = "/tmc/login.jsp";
  public static final String OWASP_CSRFTOKEN = "OWASP_CSRFTOKEN";
  public static final String X_REQUESTED_WITH = "X-Requested-With";
  public static final String OWASP_CSRFGUARD_PROJECT = "OWASP CSRFGuard Project";

  private final HttpClient httpclient;
  private final String loginUrl;
  private final String logoutUrl;
  private final String username;
  private final String password;
  private final String indexUrl;

  public LoginManager(HttpClient httpclient, String username, String password, String originalUrl) {
    this.httpclient = httpclient;
    this.username = username;
    this.password = password;

    int idx = originalUrl.indexOf('/', "https://".length());
    final String urlPrefix = originalUrl.substring(0, idx);

    loginUrl = urlPrefix + LOGIN_PAGE_LOCATION;
    logoutUrl = urlPrefix + "/tmc/logout";
    indexUrl = urlPrefix + "/tmc/";
  }

  public String login() throws IOException {
    String owaspCsrftoken = null;
    HttpPost httpPost = new HttpPost(loginUrl);
    httpPost.setHeader(new BasicHeader("Content-Type", "application/x-www-form-urlencoded"));
    List<NameValuePair> nvps = new ArrayList<>();
    nvps.add(new BasicNameValuePair("username", username));
    nvps.add(new BasicNameValuePair("password", password));
    httpPost.setEntity(new UrlEncodedFormEntity(nvps));
    HttpResponse response = httpclient.execute(httpPost);
    // The response body is consumed so the client's connection is released before the next
    // request.
    EntityUtils.consume(response.getEntity());

    int statusCode = response.getStatusLine().getStatusCode();

    // A 403 status means the server rejected the credentials.
    if (statusCode == HttpStatus.SC_FORBIDDEN) {
      throw new RuntimeException("Invalid username / password");
    }

    // Only a 302 leads to the token fetch; any other status, such as 200, returns null.
    if (statusCode == HttpStatus.SC_MOVED_TEMPORARILY) { // redirection means we're good to go
      // CSRF
      HttpGet httpGet = new HttpGet(indexUrl);
      response = httpclient.execute(httpGet);
      EntityUtils.consume(response.getEntity());
      owaspCsrftoken = response.getFirstHeader(OWASP_CSRFTOKEN).getValue();
    }

    return owaspCsrftoken;
  }

  public void logout() throws IOException {
    HttpPost httpPost = new HttpPost(logoutUrl);
    HttpResponse response = httpclient.execute(httpPost);
    EntityUtils.consume(response.getEntity());
  }
}
