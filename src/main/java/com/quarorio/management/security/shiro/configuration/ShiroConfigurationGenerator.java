/*
 * Builds a Shiro INI configuration for one of three realm setups (the built-in INI realm, Active
 * Directory or LDAP) and writes it to shiro.ini in the management configuration directory. Each
 * public entry point forwards to writeShiroConfiguration with a realm key. That method loads
 * shiroTemplate.ini from the classpath and asks the matching helper for an ordered map of [main]
 * properties. It merges that map into the template's main section and prints every section back
 * out. The LDAP and Active Directory helpers share one builder for the context factory, caching,
 * session timeout, search base and group-to-role mapping.
 */
package com.quarorio.management.security.shiro.configuration;

import com.quarorio.management.security.shiro.realm.ActiveDirectoryRealm;
import com.quarorio.management.security.shiro.realm.LdapRealm;
import com.quarorio.management.security.shiro.realm.TMCJndiLdapContextFactory;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.shiro.config.Ini;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.quarorio.management.resource.services.Utils;

public class ShiroConfigurationGenerator {

  /**
   * Internal selectors passed from the public entry points to writeShiroConfiguration; they never
   * appear in the written file.
   */
  private static final String ACTIVE_DIRECTORY_REALM = "ACTIVE_DIRECTORY_REALM";
  private static final String LDAP_REALM = "LDAP_REALM";
  private static final String TC_INI_REALM = "TC_INI_REALM";

  private static final String FILE_SEPARATOR = System.getProperty("file.separator");
  private static final Logger LOG = LoggerFactory.getLogger(ShiroConfigurationGenerator.class);
  /**
   * Shiro reads globalSessionTimeout in milliseconds, so 600000 gives ten-minute sessions; the INI
   * realm and the shared LDAP/AD builder both write this value.
   */
  public static final String GLOBAL_SESSION_TIMEOUT = "600000";
  public static final String TMC_CONFIGURATION_DIRECTORY_PROPERTY = "com.tc.management.config.directory";
  private static final String TMC_CONFIGURATION_DEFAULT_DIRECTORY = System.getProperty("user.home") + FILE_SEPARATOR + ".tc" + FILE_SEPARATOR + "mgmt" + FILE_SEPARATOR;
  /**
   * Resolved once when the class loads, so later changes to the system property are not seen. The
   * property value is used as a prefix with no separator added: a directory given as /opt/mgmt
   * yields /opt/mgmtshiro.ini, so the value must end with a separator.
   */
  private static final String CONFIG_LOCATION = System.getProperty(TMC_CONFIGURATION_DIRECTORY_PROPERTY, TMC_CONFIGURATION_DEFAULT_DIRECTORY) + "shiro.ini";

  public static void writeShiroConfigurationActiveDirectory(Set<String> operatorGroups, Set<String> adminGroups, String searchBase, String url, String systemUsername) throws IOException {
    // Active Directory needs no DN templates or group-attribute matching, so those arguments are
    // null and dynamic matching is false.
    writeShiroConfiguration(ACTIVE_DIRECTORY_REALM, operatorGroups, adminGroups, null, null, searchBase, url, systemUsername, false, null);
  }

  public static void writeShiroConfigurationLdap(Set<String> operatorGroups, Set<String> adminGroups, String userDnTemplate,String groupDnTemplate, String searchBase, String url, String systemUsername, boolean dynamicGroupConfiguration, String groupAttributeMatching) throws IOException {
    writeShiroConfiguration(LDAP_REALM, operatorGroups, adminGroups, userDnTemplate, groupDnTemplate, searchBase, url, systemUsername, dynamicGroupConfiguration, groupAttributeMatching);
  }

  public static void writeShiroConfigurationIniFile() throws IOException {
    // The INI realm uses none of the group or LDAP arguments, so all of them are null.
    writeShiroConfiguration(TC_INI_REALM, null, null, null, null, null, null, null, false, null);
  }

  private static void writeShiroConfiguration(String realmType, Set<String> operatorGroups, Set<String> adminGroups, String userDnTemplate, String groupDnTemplate, String searchBase, String url, String systemUsername, boolean dynamicGroupConfiguration, String groupAttributeMatching) throws IOException {
    // When the template is absent from the classpath, nothing is written and only an error is
    // logged; callers get no exception in that case.
    final InputStream shiroTemplateInputStream = ShiroConfigurationGenerator.class.getClassLoader().getResourceAsStream("shiroTemplate.ini");

    final Ini ini = new Ini();

    if (shiroTemplateInputStream != null) {
      try {
        ini.load(shiroTemplateInputStream);
      } finally {
        shiroTemplateInputStream.close();
      }
      final Ini.Section sectionMain = ini.getSection("main");
      Map<String, String> generatedRealmConfigurationProperties = null;
      if (TC_INI_REALM.equals(realmType)) {
        generatedRealmConfigurationProperties = getTCIniRealmConfigurationProperties();
      } else if (ACTIVE_DIRECTORY_REALM.equals(realmType)) {
        generatedRealmConfigurationProperties = getActiveDirectoryRealmConfigurationProperties(operatorGroups, adminGroups, searchBase, url, systemUsername);
      } else if (LDAP_REALM.equals(realmType)) {
        generatedRealmConfigurationProperties = getLdapRealmConfigurationProperties(operatorGroups, adminGroups, userDnTemplate, groupDnTemplate, searchBase, url, systemUsername,groupAttributeMatching, dynamicGroupConfiguration);
      }
      // Generated keys replace template entries with the same name; other template entries are
      // kept.
      sectionMain.putAll(generatedRealmConfigurationProperties);

      // FileWriter replaces any existing shiro.ini; if the directory does not exist, the
      // IOException reaches the caller.
      final FileWriter outFile = new FileWriter(CONFIG_LOCATION);
      final PrintWriter out = new PrintWriter(outFile);
      try {
        for (Ini.Section section : ini.getSections()) {
          out.println("[" + section.getName() + "]");
          for (Map.Entry<String, String> entry : section.entrySet()) {
            // Values are written verbatim, without quoting, so the generated map strings must
            // already be in Shiro's quoted key:value syntax.
            out.println(entry.getKey() + " = " + entry.getValue());
          }
        }
      } finally {
        out.close();
      }
      LOG.info("Shiro configuration just got written to : " + CONFIG_LOCATION + " : " + generatedRealmConfigurationProperties);
    } else {
      LOG.error("Impossible to find shiroTemplate.ini; shiro Ldap configuration won't be written");
    }

  }

  /**
   * References $passwordMatcher, an object this class never defines, so the template must supply
   * it; both caching flags are off for the INI realm.
   */
  static Map<String, String> getTCIniRealmConfigurationProperties() {
    final Map<String, String> defaultProps = new LinkedHashMap<String, String>();
    defaultProps.put("realm", "com.quarorio.management.security.shiro.realm.TCIniRealm");
    defaultProps.put("realm.credentialsMatcher", "$passwordMatcher");
    defaultProps.put("realm.cachingEnabled", "false");
    defaultProps.put("realm.authorizationCachingEnabled", "false");
    defaultProps.put("securityManager.realm", "$realm");
    defaultProps.put("securityManager.sessionManager.globalSessionTimeout", GLOBAL_SESSION_TIMEOUT);
    return defaultProps;
  }

  static Map<String, String> getActiveDirectoryRealmConfigurationProperties(Set<String> operatorGroups, Set<String> adminGroups, String searchBase, String url, String systemUsername) {
    // The realm class comes first: Shiro refuses properties of an object defined after them.
    final Map<String, String> defaultProps = new LinkedHashMap<String, String>();
    defaultProps.put("ldapRealm", ActiveDirectoryRealm.class.getName());
    defaultProps.putAll(getCommonLdapAndADProperties(operatorGroups, adminGroups, searchBase, url, systemUsername));
    return defaultProps;
  }

  static Map<String, String> getLdapRealmConfigurationProperties(Set<String> operatorGroups, Set<String> adminGroups, String userDnTemplate, String groupDnTemplate, String searchBase, String url, String systemUsername, String groupAttributeMatching, boolean dynamicGroupConfiguration) {
    final Map<String, String> defaultProps = new LinkedHashMap<String, String>();
    // The realm class comes first for the same ordering reason as in the Active Directory map;
    // null template arguments are stored as null values.
    defaultProps.put("ldapRealm", LdapRealm.class.getName());
    defaultProps.put("ldapRealm.groupAttributeMatching", groupAttributeMatching);
    defaultProps.put("ldapRealm.userDnTemplate", userDnTemplate);
    defaultProps.put("ldapRealm.groupDnTemplate", groupDnTemplate);
    // Stored as the text true or false.
    defaultProps.put("ldapRealm.dynamicGroupConfiguration", Boolean.toString(dynamicGroupConfiguration));
    defaultProps.putAll(getCommonLdapAndADProperties(operatorGroups, adminGroups, searchBase, url, systemUsername));
    return defaultProps;
  }

  private static Map<String, String> getCommonLdapAndADProperties(Set<String> operatorGroups, Set<String> adminGroups, String searchBase, String url, String systemUsername) {
    final Map<String, String> defaultProps = new LinkedHashMap<String, String>();
    // contextFactory and cacheManager are each defined before the properties that reference them
    // as $contextFactory and $cacheManager.
    defaultProps.put("contextFactory", TMCJndiLdapContextFactory.class.getName());
    defaultProps.put("ldapRealm.contextFactory", "$contextFactory");
    defaultProps.put("securityManager.realm", "$ldapRealm");
    defaultProps.put("cacheManager", "org.apache.shiro.cache.ehcache.EhCacheManager");
    defaultProps.put("cacheManager.cacheManagerConfigFile", "classpath:shiro-ehcache.xml");
    defaultProps.put("securityManager.cacheManager", "$cacheManager");
    defaultProps.put("securityManager.sessionManager.globalSessionTimeout", GLOBAL_SESSION_TIMEOUT);
    // Called mid-map so that the roles entry, written only when some group is given, precedes the
    // search base in the output.
    generateGroupRolesMap(defaultProps, adminGroups, operatorGroups);
    defaultProps.put("ldapRealm.searchBase", searchBase);
    // The system username is written only when Utils.trimToNull returns non-null for it; otherwise
    // the key is left out.
    if (Utils.trimToNull(systemUsername) != null) {
      defaultProps.put("ldapRealm.systemUsername", systemUsername);
    }

    boolean useCustomTrustStoreSSLSocketFactory = false;
    if (url.startsWith("ldaps")) {
      useCustomTrustStoreSSLSocketFactory = true;
    }

    // Produces a comma-separated list of quoted key:value pairs: provider URL, LdapCtxFactory and
    // referral follow. For an ldaps URL, the socket factory pair comes first.
    defaultProps.put("ldapRealm.contextFactory.environment", new StringBuilder()
        .append(useCustomTrustStoreSSLSocketFactory ? "\"java.naming.ldap.factory.socket\":\"com.quarorio.management.security.impl.CustomTrustStoreSSLSocketFactory\"," : "")
        .append("\"java.naming.provider.url\":\"").append(url).append("\",")
        .append("\"java.naming.factory.initial\":\"com.sun.jndi.ldap.LdapCtxFactory\",")
        .append("\"java.naming.referral\":\"follow\"").toString());
    return defaultProps;

  }

  /**
   * Both sets must be non-null. Admin groups map to admin, and an operator group that is also an
   * admin group becomes admin,operator. For example, admin {A} and operator {A, B} give A to
   * admin,operator and B to operator. Pair order follows HashMap iteration, so it is not fixed.
   */
  static void generateGroupRolesMap(final Map<String, String> defaultProps, final Set<String> adminGroups, final Set<String> operatorGroups) {

    Map<String, String> map = new HashMap<String, String>();
    for (String adminGroup : adminGroups) {
      map.put(adminGroup, "admin");
    }

    for (String operatorGroup : operatorGroups) {
      if (map.containsKey(operatorGroup)) {
        map.put(operatorGroup, "admin,operator");
      } else {
        map.put(operatorGroup, "operator");
      }
    }

    // With no groups no map is written, since Shiro refuses a key without a value; the realm then
    // gives no roles.
    if (map.isEmpty()) {
      return;
    }

    StringBuilder groupRolesMapValue = new StringBuilder();
    for (Map.Entry<String, String> entry : map.entrySet()) {
      groupRolesMapValue.append("\"" + entry.getKey() + "\":\"" + entry.getValue() + "\",");
    }
    // Drops the comma appended after the last pair, leaving for example
    // "A":"admin,operator","B":"operator".
    if (groupRolesMapValue.lastIndexOf(",") == (groupRolesMapValue.length() - 1)) {
      groupRolesMapValue.deleteCharAt(groupRolesMapValue.length() - 1);
    }
    defaultProps.put("ldapRealm.groupRolesMapAsString", groupRolesMapValue.toString());

  }
}
