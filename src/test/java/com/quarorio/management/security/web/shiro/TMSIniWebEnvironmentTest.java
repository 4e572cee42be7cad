/*
 * Runs the ini-file security configuration inside an embedded Jetty on a loopback port and checks
 * the responses to requests with good Basic credentials, wrong ones and none, also while
 * credential-less requests run at the same time. The first test follows a fixed order: clear the
 * user ini, create a user through the DAO, generate shiro.ini, then start the server, whose
 * EnvironmentLoaderListener builds a TMSIniWebEnvironment that ShiroFilter enforces. The second
 * test checks that init fails without shiro.ini and removes settings.ini.
 */
package com.quarorio.management.security.web.shiro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quarorio.management.security.shiro.Shiro1FormattingHashService;
import com.quarorio.management.security.shiro.ShiroAuthorizer;
import com.quarorio.management.security.shiro.ShiroIniFileConstants;
import com.quarorio.management.security.shiro.configuration.ShiroConfigurationGenerator;
import com.quarorio.management.security.shiro.realm.TCIniRealm;
import com.quarorio.management.user.UserRole;
import com.quarorio.management.user.dao.impl.IniFileUserInfoDao;
import com.quarorio.management.user.impl.DfltUserInfo;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.EnumSet;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.codec.Base64;
import org.apache.shiro.config.ConfigurationException;
import org.apache.shiro.mgt.RealmSecurityManager;
import org.apache.shiro.web.env.EnvironmentLoaderListener;
import org.apache.shiro.web.servlet.ShiroFilter;
import org.apache.shiro.web.util.WebUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Test;

/**
 * The secured web context as the licensed server would run it: shiro.ini generated from the
 * template, loaded by TMSIniWebEnvironment, enforced by the Basic-with-form-fallback filter.
 */
public class TMSIniWebEnvironmentTest {

  private static final File CONFIG_DIR = new File(System.getProperty(TMSIniWebEnvironment.TMC_CONFIGURATION_DIRECTORY_PROPERTY));

  private static HttpURLConnection get(String url, String credentials) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    // Redirects are not followed, so the 302 to the login page stays visible to the test.
    connection.setInstanceFollowRedirects(false);
    if (credentials != null) {
      // Basic credentials are "user:password" encoded in Base64, so "alice:secret" becomes "Basic
      // YWxpY2U6c2VjcmV0".
      connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes("UTF-8")));
    }
    // The request is only sent when the caller reads the response code or body.
    return connection;
  }

  @Test
  public void generatedIniSecuresTheWebContextWithTheIniRealm() throws Exception {
    File ini = new File(System.getProperty(ShiroIniFileConstants.JVM_INI_LOCATION_PROP));
    // Deleting the user ini first means the DAO writes a file holding only the user created next.
    ini.delete();
    // The password is stored as a formatted hash, which the ini realm checks the Basic password
    // against.
    new IniFileUserInfoDao().create(new DfltUserInfo("alice", new Shiro1FormattingHashService().computeFormattedHash("secret"), EnumSet.of(UserRole.OPERATOR)));
    ShiroConfigurationGenerator.writeShiroConfigurationIniFile();

    Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
    ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
    context.setContextPath("/tmc");
    // This init parameter tells Shiro's EnvironmentLoaderListener which WebEnvironment class to
    // create, so the server loads the generated shiro.ini through TMSIniWebEnvironment.
    context.setInitParameter("shiroEnvironmentClass", TMSIniWebEnvironment.class.getName());
    context.addEventListener(new EnvironmentLoaderListener());
    // The filter covers every path but only on plain REQUEST dispatch.
    context.addFilter(ShiroFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
    context.addServlet(new ServletHolder(new HttpServlet() {
      @Override
      protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Prints the principal of the request's subject, so the body shows which user the filter
        // signed in.
        response.getWriter().print(new ShiroAuthorizer().getPrincipal());
      }
    }), "/api/*");
    server.setHandler(context);
    server.start();
    try {
      // The listener stores the environment in the servlet context, which is where it is read back
      // from.
      RealmSecurityManager securityManager = (RealmSecurityManager) WebUtils.getRequiredWebEnvironment(context.getServletContext()).getWebSecurityManager();
      assertTrue(securityManager.getRealms().iterator().next() instanceof TCIniRealm);

      // The server was bound to port 0, so the actual port is read from its first connector.
      String url = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/tmc/api/config";
      HttpURLConnection good = get(url, "alice:secret");
      assertEquals(200, good.getResponseCode());
      // Scanner.next reads only the first token of the body, the user name.
      assertEquals("alice", new Scanner(good.getInputStream(), "UTF-8").next());

      HttpURLConnection bad = get(url, "alice:wrong");
      assertEquals(401, bad.getResponseCode());
      // Wrong Basic credentials give 401 and no redirect.
      assertNull(bad.getHeaderField("Location"));

      HttpURLConnection none = get(url, null);
      assertEquals(302, none.getResponseCode());
      // Without credentials the filter redirects to the login page instead of answering 401.
      assertTrue(none.getHeaderField("Location").contains("/tmc/login.jsp"));

      // Form requests at the same time do not turn a Basic login into a form login's redirect.
      final String formUrl = url;
      // The flag stops the background loop; an IOException also ends it, for example once the
      // server is gone.
      final AtomicBoolean done = new AtomicBoolean();
      Thread forms = new Thread() {
        @Override
        public void run() {
          while (!done.get()) {
            try {
              get(formUrl, null).getResponseCode();
            } catch (IOException e) {
              return;
            }
          }
        }
      };
      forms.start();
      try {
        for (int i = 0; i < 5; i++) {
          assertEquals(200, get(url, "alice:secret").getResponseCode());
        }
      } finally {
        done.set(true);
        // Setting the flag and joining in finally keeps the thread from outliving the server, even
        // if an assertion above fails.
        forms.join();
      }
    } finally {
      server.stop();
    }
  }

  @Test
  public void withoutShiroIniTheSettingsAreDeletedAndStartFails() throws IOException {
    new File(CONFIG_DIR, "shiro.ini").delete();
    File settings = new File(CONFIG_DIR, "settings.ini");
    CONFIG_DIR.mkdirs();
    // An empty settings.ini is enough for the test; its removal is what is checked after init
    // fails.
    settings.createNewFile();
    try {
      // Without shiro.ini init must throw ConfigurationException; reaching fail means it did not.
      new TMSIniWebEnvironment().init();
      fail();
    } catch (ConfigurationException expected) {
    }
    assertFalse(settings.exists());
  }
}
