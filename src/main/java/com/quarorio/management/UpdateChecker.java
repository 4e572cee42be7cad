/*
 * A timer task that, on each run, reads the server URL from a system property, appends the licence
 * flag as a query parameter, sends one HTTP GET through ask and logs the status line and body it
 * gets back. The property is read anew on every run, so it can be set or changed while the timer
 * keeps going.
 */
package com.quarorio.management;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asks the update server, whose URL the system property UPDATE_CHECK_URL_PROPERTY gives, for news
 * and logs its answer. Without that property there is no server to ask. A failure is logged and
 * never thrown, so the timer that runs this goes on.
 */
public class UpdateChecker extends TimerTask {

  public static final String UPDATE_CHECK_URL_PROPERTY = "com.quarorio.management.updateCheckUrl";
  private static final Logger LOG = LoggerFactory.getLogger(UpdateChecker.class);
  private static final int TIMEOUT_MILLIS = 10000;

  private final Boolean hasLicense;

  public UpdateChecker(Boolean hasLicense) {
    this.hasLicense = hasLicense;
  }

  @Override
  public void run() {
    String url = System.getProperty(UPDATE_CHECK_URL_PROPERTY);
    if (url == null) {
      LOG.info("Update check skipped: no update server set (system property " + UPDATE_CHECK_URL_PROPERTY + ")");
      return;
    }
    try {
      String answer = ask(new URL(url + (url.indexOf('?') < 0 ? "?" : "&") + "licensed=" + hasLicense));
      LOG.info("Update check answer from " + url + " : " + answer);
    } catch (IOException e) {
      LOG.warn("Update check failed, " + url + " could not be asked : " + e);
    }
  }

  private String ask(URL url) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    connection.setConnectTimeout(TIMEOUT_MILLIS);
    connection.setReadTimeout(TIMEOUT_MILLIS);
    try {
      int status = connection.getResponseCode();
      // Statuses of 400 and up are read from the error stream, which can be null, hence the check
      // below.
      InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      if (in != null) {
        try {
          byte[] buffer = new byte[4096];
          int read;
          while ((read = in.read(buffer)) != -1) {
            body.write(buffer, 0, read);
          }
        } finally {
          in.close();
        }
      }
      // The body is decoded as UTF-8 and trimmed, so a 404 with an empty body reads "HTTP 404 ".
      return "HTTP " + status + " " + body.toString("UTF-8").trim();
    } finally {
      // Disconnecting in finally releases the connection even when reading throws.
      connection.disconnect();
    }
  }
}
