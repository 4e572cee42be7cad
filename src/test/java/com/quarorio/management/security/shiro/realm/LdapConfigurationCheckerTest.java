/*
 * Starts one in-memory directory for the whole class on a loopback port chosen by the system,
 * seeds it with users and groups, and checks both the LDAP configuration checker and the realms
 * built from a generated shiro.ini against it. Each user is tied to one group in three ways: a
 * tmsGroup attribute on the user, a memberOf attribute on the user, and a member attribute on the
 * group entry. Before each test a keychain file is written with the system user's password for the
 * directory's host and port, and after each test it is deleted, so tests that rewrite it do not
 * affect later ones. The checker tests go through the ldap and refused helpers. The realm tests
 * generate shiro.ini, load it through the web environment and ask the security manager for roles.
 */
package com.quarorio.management.security.shiro.realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quarorio.management.security.impl.CustomTrustStoreSSLSocketFactory;
import com.quarorio.management.security.shiro.configuration.ShiroConfigurationGenerator;
import com.quarorio.management.security.web.shiro.TMSIniWebEnvironment;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Set;

import org.apache.shiro.mgt.RealmSecurityManager;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * LDAP and Active Directory sign-in against an in-memory directory on loopback, behind the licence
 * check: the configuration checker, and the realms that the generated shiro.ini configures.
 */
public class LdapConfigurationCheckerTest {

  private static final String BASE = "dc=example,dc=com";
  private static final String USER_DN = "uid={0},ou=people," + BASE;
  private static final String GROUP_DN = "cn={0},ou=groups," + BASE;
  private static final String AD_SYSTEM_USER = "uid=sys,ou=people," + BASE;
  private static final Set<String> ADMINS = Collections.singleton("admins");
  private static final Set<String> OPERATORS = Collections.singleton("operators");
  /**
   * With File(String, String) a null parent is treated as no parent, so without the system
   * property set the keychain lands in the working directory.
   */
  private static final File KEYCHAIN = new File(System.getProperty("com.tc.management.config.directory"), "keychain");

  private static InMemoryDirectoryServer directory;
  private static String url;

  @BeforeClass
  public static void startDirectory() throws Exception {
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
    // A null schema turns off schema checking, which lets the entries use the tmsGroup attribute
    // and person entries without the usual required attributes.
    config.setSchema(null);
    // Port 0 lets the system pick a free port, which is read back once listening starts to build
    // the url.
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
    directory = new InMemoryDirectoryServer(config);
    directory.add("dn: " + BASE, "objectClass: domain", "dc: example");
    directory.add("dn: ou=people," + BASE, "objectClass: organizationalUnit", "ou: people");
    directory.add("dn: ou=groups," + BASE, "objectClass: organizationalUnit", "ou: groups");
    // This is the only entry with a userPassword, so the system user is the only one that can
    // bind; the other users exist only to be searched and matched to groups.
    directory.add("dn: uid=sys,ou=people," + BASE, "objectClass: person", "uid: sys", "userPassword: sys-secret", "tmsGroup: operators");
    // userPrincipalName is the name the Active Directory test signs in with; memberOf and tmsGroup
    // give the group from the user side.
    directory.add("dn: uid=alice,ou=people," + BASE, "objectClass: person", "uid: alice", "tmsGroup: admins",
        "userPrincipalName: alice@example.com", "memberOf: cn=admins,ou=groups," + BASE);
    directory.add("dn: uid=bob,ou=people," + BASE, "objectClass: person", "uid: bob", "tmsGroup: operators",
        "userPrincipalName: bob@example.com", "memberOf: cn=operators,ou=groups," + BASE);
    // Static group entries name their members by full DN, which the member-attribute configuration
    // matches against.
    directory.add("dn: cn=admins,ou=groups," + BASE, "objectClass: groupOfNames", "cn: admins", "member: uid=alice,ou=people," + BASE);
    directory.add("dn: cn=operators,ou=groups," + BASE, "objectClass: groupOfNames", "cn: operators", "member: uid=bob,ou=people," + BASE);
    directory.startListening();
    url = "ldap://127.0.0.1:" + directory.getListenPort();
  }

  @AfterClass
  public static void stopDirectory() {
    // Passing true also closes client connections still open to the directory.
    directory.shutDown(true);
  }

  @Before
  public void systemPasswordsInTheKeychain() throws IOException {
    keychain(url, "sys-secret");
  }

  @After
  public void removeKeychain() {
    KEYCHAIN.delete();
  }

  private static void keychain(String ldapUrl, String password) throws IOException {
    String host = ldapUrl.substring("ldap://".length());
    Files.write(KEYCHAIN.toPath(), ("ldap://sys@" + host + " " + password + "\nldap://" + AD_SYSTEM_USER + "@" + host + " " + password + "\n")
        .getBytes("UTF-8"));
  }

  private static void ldap(String ldapUrl, Set<String> operators, String groupAttribute, boolean staticGroups) throws LdapConfigurationException {
    // The system user is passed as the short name "sys", which matches the first keychain line;
    // ADMINS is always the admin group set.
    LdapConfigurationChecker.connectAndCheckConfiguration(ldapUrl, BASE, "sys", operators, ADMINS, USER_DN, GROUP_DN, groupAttribute, staticGroups);
  }

  private static void refused(String message, String ldapUrl, Set<String> operators, String groupAttribute, boolean staticGroups) {
    try {
      ldap(ldapUrl, operators, groupAttribute, staticGroups);
      // fail throws an AssertionError, not LdapConfigurationException, so it is not swallowed by
      // the catch below.
      fail(message);
    } catch (LdapConfigurationException e) {
      // Only the start of the message is compared, because the checker may append detail after it;
      // the full message is shown if the assertion fails.
      assertTrue(e.getMessage(), e.getMessage().startsWith(message));
    }
  }

  @Test
  public void goodConfigurationsPass() throws Exception {
    // true means static groups found through the member attribute on group entries; false means
    // dynamic groups read from tmsGroup on the user.
    ldap(url, OPERATORS, "member", true);
    ldap(url, OPERATORS, "tmsGroup", false);
    // The Active Directory form passes the system user's full DN and no templates or group
    // attribute.
    LdapConfigurationChecker.connectAndCheckConfiguration(url, BASE, AD_SYSTEM_USER, OPERATORS, ADMINS, null, null, null, false);
  }

  @Test
  public void eachFailureHasItsMessage() throws Exception {
    // Binding and then closing a socket reserves a port number with nothing listening on it, so
    // connecting there is refused.
    ServerSocket closed = new ServerSocket(0);
    String closedUrl = "ldap://127.0.0.1:" + closed.getLocalPort();
    closed.close();
    // The keychain is keyed by host and port, so it has to be rewritten for the closed port before
    // the checker can get past the password lookup.
    keychain(closedUrl, "sys-secret");
    refused("The connection was refused", closedUrl, OPERATORS, "member", true);
    keychain(url, "sys-secret");
    // "nope" has no group entry in the directory.
    refused("We could not find the specified group in the directory : nope", url, Collections.singleton("nope"), "member", true);
    // The group entries are groupOfNames with member, so uniqueMember is not found on them.
    refused("Impossible to find the groupMatching attribute : uniqueMember", url, OPERATORS, "uniqueMember", true);
    refused("Impossible to find the groupMatching attribute : memberOf", url, OPERATORS, "memberOf", false);
    keychain(url, "wrong");
    // The password now in the keychain does not match the system user's userPassword, so the bind
    // fails.
    refused("Cannot authenticate user", url, OPERATORS, "member", true);
    KEYCHAIN.delete();
    // An empty keychain has no line for any host; the expected message stops before the port, and
    // startsWith lets the port follow.
    Files.write(KEYCHAIN.toPath(), new byte[0]);
    refused("Impossible to retrieve systemUsername password from the keychain : ldap://sys@127.0.0.1", url, OPERATORS, "member", true);
  }

  /**
   * Loads the shiro.ini just generated, as the licensed server would, and returns its security
   * manager.
   */
  private static RealmSecurityManager load(TMSIniWebEnvironment environment) {
    // init reads the shiro.ini most recently written by the generator, so each test writes its
    // configuration before calling this.
    environment.init();
    return (RealmSecurityManager) environment.getWebSecurityManager();
  }

  private static void assertRoles(RealmSecurityManager securityManager, String user, boolean admin) {
    // Roles are looked up by the realm against the directory for this user name, under the realm
    // name "ldap".
    SimplePrincipalCollection principals = new SimplePrincipalCollection(user, "ldap");
    assertEquals(admin, securityManager.hasRole(principals, "admin"));
    // The test expects operator for every user it checks, including one whose only group is the
    // admin group.
    assertTrue(securityManager.hasRole(principals, "operator"));
  }

  @Test
  public void generatedLdapConfigurationsGiveGroupRoles() throws Exception {
    // Runs once with static groups matched through member and once with dynamic groups read from
    // tmsGroup.
    for (boolean dynamic : new boolean[] { false, true }) {
      ShiroConfigurationGenerator.writeShiroConfigurationLdap(OPERATORS, ADMINS, USER_DN, GROUP_DN, BASE, url, "sys", dynamic,
          dynamic ? "tmsGroup" : "member");
      TMSIniWebEnvironment environment = new TMSIniWebEnvironment();
      RealmSecurityManager securityManager = load(environment);
      try {
        LdapRealm realm = (LdapRealm) securityManager.getRealms().iterator().next();
        assertEquals(url, ((TMCJndiLdapContextFactory) realm.getContextFactory()).getUrl());
        // The system password comes from the keychain written before the test, not from shiro.ini.
        assertEquals("sys-secret", ((TMCJndiLdapContextFactory) realm.getContextFactory()).getSystemPassword());
        assertRoles(securityManager, "alice", true);
        assertRoles(securityManager, "bob", false);
      } finally {
        // Destroying in finally releases the environment before the next loop run or test loads a
        // new one.
        environment.destroy();
      }
    }
  }

  @Test
  public void noGroupsGiveNoRoles() throws Exception {
    // With both group sets empty, even a user who belongs to groups in the directory gets no role.
    ShiroConfigurationGenerator.writeShiroConfigurationLdap(Collections.<String>emptySet(), Collections.<String>emptySet(), USER_DN, GROUP_DN, BASE, url, "sys", true, "tmsGroup");
    TMSIniWebEnvironment environment = new TMSIniWebEnvironment();
    RealmSecurityManager securityManager = load(environment);
    try {
      assertFalse(securityManager.hasRole(new SimplePrincipalCollection("alice", "ldap"), "operator"));
    } finally {
      environment.destroy();
    }
  }

  @Test
  public void generatedActiveDirectoryConfigurationGivesMemberOfRoles() throws Exception {
    ShiroConfigurationGenerator.writeShiroConfigurationActiveDirectory(OPERATORS, ADMINS, BASE, url, AD_SYSTEM_USER);
    TMSIniWebEnvironment environment = new TMSIniWebEnvironment();
    RealmSecurityManager securityManager = load(environment);
    try {
      assertTrue(securityManager.getRealms().iterator().next() instanceof ActiveDirectoryRealm);
      assertRoles(securityManager, "alice@example.com", true);
      assertRoles(securityManager, "bob@example.com", false);
      // No entry in the directory has this user principal name.
      assertFalse(securityManager.hasRole(new SimplePrincipalCollection("nobody@example.com", "ad"), "operator"));
    } finally {
      environment.destroy();
    }
  }

  @Test
  public void anLdapsUrlNamesTheTmsTruststoreSocketFactory() throws Exception {
    // The ldaps host is never contacted; only the configuration built from the url is inspected.
    ShiroConfigurationGenerator.writeShiroConfigurationActiveDirectory(OPERATORS, ADMINS, BASE, "ldaps://ldap.example.com:636", AD_SYSTEM_USER);
    TMSIniWebEnvironment environment = new TMSIniWebEnvironment();
    LdapRealm realm = (LdapRealm) load(environment).getRealms().iterator().next();
    environment.destroy();
    // The JNDI environment names the socket factory by class name, so the string is resolved with
    // Class.forName to compare classes.
    Object socketFactory = ((TMCJndiLdapContextFactory) realm.getContextFactory()).getEnvironment().get("java.naming.ldap.factory.socket");
    assertEquals(CustomTrustStoreSSLSocketFactory.class, Class.forName((String) socketFactory));
  }
}
