/*
 * Builds the ini-file security setup by hand. An IniFileUserInfoDao sits on the ini location from
 * a system property, and a TCIniRealm uses a PasswordMatcher. A ShiroSecurityContextManager works
 * over both, and a DefaultSecurityManager is installed globally. Before each test the ini file is
 * deleted and one admin user written with a Shiro1 hash. After each test the thread's subject and
 * the global manager are unbound and the keychain removed. The tests check that user edits reach
 * file and realm together, and how the authorizer and validator read the bound subject. They also
 * check how LicensedIdentityAsserter accepts or refuses signed agent requests.
 */
package com.quarorio.management.security.shiro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quarorio.management.keychain.URIKeyName;
import com.quarorio.management.resource.services.validator.impl.AggregateEhcacheRequestValidator;
import com.quarorio.management.security.InvalidIAInteractionException;
import com.quarorio.management.security.KeyChainAccessor;
import com.quarorio.management.security.RequestTicketMonitor;
import com.quarorio.management.security.impl.DfltRequestTicketMonitor;
import com.quarorio.management.security.impl.SecretFileStoreKeyChainAccessor;
import com.quarorio.management.security.services.impl.IniFileSetupService;
import com.quarorio.management.security.shiro.realm.TCIniRealm;
import com.quarorio.management.security.web.impl.LicensedIdentityAsserter;
import com.quarorio.management.security.web.jersey.TMSRequestSecurityClientFilter;
import com.quarorio.management.services.JerseyClientFactory;
import com.quarorio.management.services.impl.DfltJerseyClientFactory;
import com.quarorio.management.user.UserRole;
import com.quarorio.management.user.dao.impl.IniFileUserInfoDao;
import com.quarorio.management.user.impl.DfltUserInfo;
import com.quarorio.management.user.impl.DfltUserInfoFactory;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.LockedAccountException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authc.credential.PasswordMatcher;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.quarorio.management.resource.exceptions.ResourceRuntimeException;

/**
 * The ini-file security context, built as TMSEnvironmentLoaderListener.loadLicensedCtxt builds it
 * (the licence stand-in never lets the server get there).
 */
public class ShiroSecurityContextManagerTest {

  /**
   * Both paths come from system properties the build sets; the keychain sits in the config
   * directory.
   */
  private static final File INI = new File(System.getProperty(ShiroIniFileConstants.JVM_INI_LOCATION_PROP));
  private static final File KEYCHAIN = new File(System.getProperty("com.tc.management.config.directory"), "keychain");

  private IniFileUserInfoDao dao;
  private TCIniRealm realm;
  private ShiroSecurityContextManager manager;

  @Before
  public void aliceAsTheCommandLineWritesHer() throws Exception {
    INI.delete();
    dao = new IniFileUserInfoDao();
    // The user is written through the DAO before the realm is built, so the realm's init reads a
    // file that already holds it.
    dao.create(new DfltUserInfo("alice", new Shiro1FormattingHashService().computeFormattedHash("secret"), EnumSet.of(UserRole.ADMIN)));
    realm = newRealm();
    manager = new ShiroSecurityContextManager(dao, realm);
    // Subjects built in login use this global manager, so it must wrap the same realm the context
    // manager edits.
    SecurityUtils.setSecurityManager(new DefaultSecurityManager(realm));
  }

  @After
  public void unbind() {
    // Unbinds the subject that login bound to this thread, so no login carries into the next test.
    ThreadContext.remove();
    SecurityUtils.setSecurityManager(null);
    KEYCHAIN.delete();
  }

  private static TCIniRealm newRealm() {
    TCIniRealm realm = new TCIniRealm();
    // PasswordMatcher checks the typed password against the stored Shiro1-formatted hash.
    realm.setCredentialsMatcher(new PasswordMatcher());
    realm.init();
    return realm;
  }

  private static Subject login(String username, String password) {
    // The subject comes from the global manager and is bound to the thread, where ShiroAuthorizer
    // later finds it.
    Subject subject = new Subject.Builder().buildSubject();
    subject.login(new UsernamePasswordToken(username, password));
    ThreadContext.bind(subject);
    return subject;
  }

  private static void loginFails(String username, String password, Class<? extends AuthenticationException> expected) {
    try {
      login(username, password);
      fail();
    } catch (AuthenticationException e) {
      // Exact class comparison means a subclass or a different failure does not pass.
      assertEquals(expected, e.getClass());
    }
  }

  @Test
  public void fileUsersLogInWithTheirRolesOrAreRefused() {
    assertTrue(login("alice", "secret").hasRole("admin"));
    loginFails("alice", "wrong", org.apache.shiro.authc.IncorrectCredentialsException.class);
    // Disabling reaches the realm at once: the right password now gets LockedAccountException.
    manager.disableUser("alice");
    loginFails("alice", "secret", LockedAccountException.class);
  }

  @Test
  public void usersChangeInTheFileAndTheRealmTogether() throws Exception {
    manager.addUser(new DfltUserInfo("bob", new Shiro1FormattingHashService().computeFormattedHash("one"), EnumSet.of(UserRole.OPERATOR)));
    assertEquals(EnumSet.of(UserRole.OPERATOR), dao.getById("bob").getRoles());
    // The new user logs in without rebuilding the realm, so addUser updates the realm as well as
    // the file.
    assertTrue(login("bob", "one").hasRole("operator"));

    manager.updateUser(new DfltUserInfo("bob", new Shiro1FormattingHashService().computeFormattedHash("two"), EnumSet.of(UserRole.ADMIN)));
    assertEquals(EnumSet.of(UserRole.ADMIN), dao.getById("bob").getRoles());
    Subject bob = login("bob", "two");
    // The update replaces the roles rather than merging them.
    assertTrue(bob.hasRole("admin") && !bob.hasRole("operator"));

    // getUser yields the record deleteUser takes; the other user stays in the file.
    manager.deleteUser(manager.getUser("bob"));
    assertNull(dao.getById("bob"));
    assertNull(manager.getUser("bob"));
    assertNotNull(dao.getById("alice"));
  }

  @Test
  public void oneDaoServesConcurrentLookups() throws Exception {
    // A one-element array lets the anonymous thread hand its exception back.
    final Exception[] failure = new Exception[1];
    Thread other = new Thread() {
      @Override
      public void run() {
        try {
          // Both threads read 300 times at once; any exception from the shared DAO fails the test
          // after the join.
          for (int i = 0; i < 300; i++) {
            dao.getById("alice");
          }
        } catch (Exception e) {
          failure[0] = e;
        }
      }
    };
    other.start();
    for (int i = 0; i < 300; i++) {
      assertNotNull(dao.getById("alice"));
    }
    other.join();
    assertNull(failure[0]);
  }

  @Test
  public void aValidContextNeedsUsersInTheRealmAndTheFile() throws Exception {
    assertTrue(manager.hasValidSecurityContext());
    // An empty user file makes the context invalid even though the realm loaded users earlier.
    dao.truncate();
    assertFalse(manager.hasValidSecurityContext());
    // A realm built from the emptied file is invalid as well.
    assertFalse(new ShiroSecurityContextManager(dao, newRealm()).hasValidSecurityContext());
    INI.delete();
    assertFalse(manager.hasValidSecurityContext());
    // With the file gone, a new realm loads no users.
    assertTrue(newRealm().isEmpty());
  }

  @Test
  public void seededUserHasBothRoles() throws Exception {
    // Seeding creates the user with every UserRole, checked in the realm through login and in the
    // file through the DAO.
    new IniFileSetupService(manager, new DfltUserInfoFactory()).seedSecurityContext("root", "pw");
    assertTrue(login("root", "pw").hasAllRoles(UserRole.convertRoles(EnumSet.allOf(UserRole.class))));
    assertTrue(dao.getById("root").getRoles().containsAll(EnumSet.allOf(UserRole.class)));
  }

  @Test
  public void authorizerAnswersForTheSubjectAndItsSession() {
    Subject alice = login("alice", "secret");
    ShiroAuthorizer authorizer = new ShiroAuthorizer();
    assertEquals("alice", authorizer.getPrincipal());
    assertTrue(authorizer.isUserInRole(UserRole.ADMIN));
    assertFalse(authorizer.isUserInRole(UserRole.OPERATOR));
    assertTrue(authorizer.isUserInAnyRole(EnumSet.allOf(UserRole.class)));
    // The admin user holds ADMIN only, so any-role passes while all-roles fails.
    assertFalse(authorizer.isUserInAllRoles(EnumSet.allOf(UserRole.class)));
    String sessionId = authorizer.getSessionId();
    // Both values of the flag resolve a live session to its user.
    assertEquals("alice", authorizer.getPrincipalBySessionId(sessionId, true));
    assertEquals("alice", authorizer.getPrincipalBySessionId(sessionId, false));
    // An unknown id gives null rather than an exception.
    assertNull(authorizer.getPrincipalBySessionId("unknown", true));
    alice.logout();
    // After logout the session no longer resolves, so lookup returns null.
    assertNull(authorizer.getPrincipalBySessionId(sessionId, true));
  }

  @Test
  public void onlyOperatorsAndAdminsMayRead() throws Exception {
    AggregateEhcacheRequestValidator validator = new AggregateEhcacheRequestValidator(new ShiroAuthorizer());
    login("alice", "secret");
    // Passes for an admin, even with a null argument.
    validator.validateSafe(null);
    // A user with an empty role set, used to show refusal.
    manager.addUser(new DfltUserInfo("nobody", new Shiro1FormattingHashService().computeFormattedHash("pw"), Collections.<UserRole>emptySet()));
    login("nobody", "pw");
    try {
      validator.validateSafe(null);
      fail();
    } catch (ResourceRuntimeException e) {
      // Refusal is a ResourceRuntimeException carrying a 403 response.
      assertEquals(403, e.getResponse().getStatus());
    }
  }

  /**
   * The headers of a request that a client from DfltJerseyClientFactory signs with
   * TMSRequestSecurityClientFilter, as a local server receives them.
   */
  private static Map<String, String> signedHeaders(RequestTicketMonitor monitor, KeyChainAccessor keychain, String sessionId) throws IOException {
    final Map<String, String> received = new HashMap<String, String>();
    HttpServer agent = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    agent.createContext("/", new HttpHandler() {
      public void handle(HttpExchange exchange) throws IOException {
        // Records the headers the signing filter and the caller set, with null for any that are
        // absent.
        for (String name : new String[] { "req-ticket", "signature", "alias", "tc-identity-token" }) {
          received.put(name, exchange.getRequestHeaders().getFirst(name));
        }
        exchange.sendResponseHeaders(204, -1);
        exchange.close();
      }
    });
    agent.start();
    try {
      DefaultClientConfig config = new DefaultClientConfig();
      // The base URI is the keychain entry the filter signs with, which is why alias comes back as
      // this address and not the agent's real port.
      config.getProperties().put(JerseyClientFactory.CLIENT_BASE_URI, URI.create("http://127.0.0.1:8888"));
      // With security enabled, the created client signs its requests, as the later alias check
      // shows.
      config.getProperties().put(JerseyClientFactory.SECURITY_ENABLED, Boolean.TRUE);
      // The session id goes out as tc-identity-token, which the asserter maps back to its user.
      new DfltJerseyClientFactory(new TMSRequestSecurityClientFilter(monitor, keychain), null).createClient(config)
          .resource("http://127.0.0.1:" + agent.getAddress().getPort() + "/agents").header("tc-identity-token", sessionId).get(ClientResponse.class);
    } finally {
      agent.stop(0);
    }
    return received;
  }

  private static HttpServletRequest request(final Map<String, String> headers) {
    return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
        new InvocationHandler() {
          public Object invoke(Object proxy, Method method, Object[] args) {
            // Only getHeader answers; every other request method returns null, which is all
            // assertIdentity needs here.
            return "getHeader".equals(method.getName()) ? headers.get(args[0]) : null;
          }
        });
  }

  private static void refused(LicensedIdentityAsserter asserter, Map<String, String> headers) {
    try {
      asserter.assertIdentity(request(headers), null);
      fail();
    } catch (InvalidIAInteractionException expected) {
    }
  }

  @Test
  public void signedRequestsAssertTheirUserOnce() throws Exception {
    // A keychain line maps the alias URI to its secret.
    Files.write(KEYCHAIN.toPath(), "http://127.0.0.1:8888 agent-secret\n".getBytes("UTF-8"));
    login("alice", "secret");
    ShiroAuthorizer authorizer = new ShiroAuthorizer();
    RequestTicketMonitor monitor = new DfltRequestTicketMonitor();
    KeyChainAccessor keychain = new SecretFileStoreKeyChainAccessor();
    LicensedIdentityAsserter asserter = new LicensedIdentityAsserter(authorizer, monitor, manager, keychain);
    // Confirms the secret is read back from the file just written before any signing.
    assertEquals("agent-secret", new String(keychain.retrieveSecret(new URIKeyName("http://127.0.0.1:8888")), "UTF-8"));

    Map<String, String> headers = signedHeaders(monitor, keychain, authorizer.getSessionId());
    assertEquals("http://127.0.0.1:8888", headers.get("alias"));
    assertEquals("alice", asserter.assertIdentity(request(headers), null).getUsername());
    // Replaying the same headers is refused, so each ticket asserts a user only once.
    refused(asserter, headers);

    headers = signedHeaders(monitor, keychain, authorizer.getSessionId());
    // An altered signature no longer verifies.
    headers.put("signature", "A" + headers.get("signature"));
    refused(asserter, headers);

    headers = signedHeaders(monitor, keychain, authorizer.getSessionId());
    // A ticket the monitor never issued is refused.
    headers.put("req-ticket", "unknown");
    refused(asserter, headers);

    headers = signedHeaders(monitor, keychain, authorizer.getSessionId());
    // Rewriting the keychain after signing removes the alias's secret, so verification fails.
    Files.write(KEYCHAIN.toPath(), "http://127.0.0.1:9999 other-secret\n".getBytes("UTF-8"));
    refused(asserter, headers);
  }
}
