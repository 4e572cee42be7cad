/*
 * Checks a proposed LDAP or Active Directory setup against the live directory before it is used.
 * connectAndCheckConfiguration builds the JNDI environment the generated configuration would use.
 * When a system username is given, it binds with that user's keychain password. It then verifies
 * through the helper searches that each configured group can be found and that the group-matching
 * attribute exists. Directory errors are translated into LdapConfigurationException messages
 * chosen from the root cause or the exception type.
 */
package com.quarorio.management.security.shiro.realm;

import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.apache.shiro.realm.ldap.LdapUtils;

public class LdapConfigurationChecker {
  /**
   * Active Directory mode is chosen by a null userDnTemplate. operatorGroups and adminGroups must
   * be non-null except in LDAP dynamic mode, which never reads them. In LDAP static mode,
   * groupDnTemplate must contain = and adminGroups must hold at least one group.
   */
  public static void connectAndCheckConfiguration(String ldapUrl, String searchBase, String systemUsername, Set<String> operatorGroups, Set<String> adminGroups, String userDnTemplate, String groupDnTemplate, String groupAttributeMatching, boolean isStaticGroupMatching) throws LdapConfigurationException {
    Hashtable<String, String> env = new Hashtable<String, String>();
    env.put(Context.SECURITY_AUTHENTICATION, "simple");
    env.put(Context.PROVIDER_URL, ldapUrl);
    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    env.put(Context.REFERRAL, "follow");

    boolean isActiveDirectory = (userDnTemplate == null);

    // The plain name is kept for the keychain alias, while LDAP mode binds with the DN: template
    // uid={0},ou=people,dc=example,dc=com and name admin give
    // uid=admin,ou=people,dc=example,dc=com.
    String simpleSystemUsername = systemUsername;
    if (systemUsername != null) {
      final TMCJndiLdapContextFactory tmcJndiLdapContextFactory = new TMCJndiLdapContextFactory();
      tmcJndiLdapContextFactory.setSimpleSystemUsername(simpleSystemUsername);
      if (!isActiveDirectory) {
        systemUsername = getDnSystemUsername(userDnTemplate, systemUsername);
      }
      tmcJndiLdapContextFactory.setSystemUsername(systemUsername);
      tmcJndiLdapContextFactory.setUrl(ldapUrl);
      try {
        // getSystemPassword returns null when no secret is found, and Hashtable rejects null
        // values with NullPointerException; that case becomes a configuration error naming the
        // keychain alias looked up.
        env.put(Context.SECURITY_CREDENTIALS, tmcJndiLdapContextFactory.getSystemPassword());
      } catch (NullPointerException e) {
        throw new LdapConfigurationException("Impossible to retrieve systemUsername password from the keychain : " + tmcJndiLdapContextFactory.getAliasFromSystemUsernameAndUrl(ldapUrl, simpleSystemUsername), e);
      }
      env.put(Context.SECURITY_PRINCIPAL, systemUsername);
    }

    // Secured connections go through the custom trust store socket factory
    if (ldapUrl.startsWith("ldaps")) {
      env.put("java.naming.ldap.factory.socket", "com.quarorio.management.security.impl.CustomTrustStoreSSLSocketFactory");
    }

    //ensure we can connect
    LdapContext initialLdapContext = null;
    try {
      // Creating the context connects and binds, so an unreachable host, a bad URL or wrong
      // credentials surface here as NamingException.
      initialLdapContext = new InitialLdapContext(env, null);
      SearchControls searchCtls = new SearchControls();
      //Specify the search scope
      searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);

      //Active Directory
      if (isActiveDirectory) {
        //specify the LDAP search filter
        String searchFilter = "(&(objectClass=*)(CN={0}))";

        // Merging into one set checks a group listed as both operator and admin only once.
        Set<String> mergedGroups = new HashSet<String>();
        mergedGroups.addAll(operatorGroups);
        mergedGroups.addAll(adminGroups);
        for (String group : mergedGroups) {
          checkGroupExists(searchBase, initialLdapContext, searchCtls, searchFilter, group);
        }
      }
      //LDAP
      else {
        //If we use staticGroupMatching
        if (isStaticGroupMatching) {

          Set<String> mergedGroups = new HashSet<String>();
          mergedGroups.addAll(operatorGroups);
          mergedGroups.addAll(adminGroups);
          for (String group : mergedGroups) {
            // The filter keeps the attribute name before the first = of the group template:
            // cn={0},ou=groups,dc=example,dc=com gives cn={0}, and the group is filled in as a
            // search argument.
            checkGroupExistsLdap(searchBase, initialLdapContext, searchCtls,
                groupDnTemplate.substring(0, groupDnTemplate.indexOf("=")) + "={0}", group);
          }

          // Only one admin group is inspected: the first in the set's iteration order, whose entry
          // DN is built from groupDnTemplate.
          if(!verifyStaticGroupAttributeMatchingIsValid(initialLdapContext, groupAttributeMatching, (String)adminGroups.toArray()[0], groupDnTemplate)) {
             throw new LdapConfigurationException("Impossible to find the groupMatching attribute : " + groupAttributeMatching + " in the group named : " + adminGroups.toArray()[0]
              + " . Are you sure you want to use staticGroupMatching ?");
          }

        } else {
          // Without a system username the dynamic attribute check is skipped; the check searches
          // for the plain username, not the DN.
          if (systemUsername != null) {
            if(!verifyDynamicGroupAttributeMatchingIsValid(initialLdapContext, searchBase, userDnTemplate, simpleSystemUsername, groupAttributeMatching)) {
              throw new LdapConfigurationException("Impossible to find the groupMatching attribute : " + groupAttributeMatching + " in the user entry named : " + systemUsername
              + " . Are you sure you want to use dynamicGroupMatching ?");
            }
          }
        }

      }

    } catch (NamingException e) {
      // LdapConfigurationException thrown inside the try is not caught here and reaches the caller
      // unchanged. Root causes are tested before exception types, and SSLHandshakeException before
      // its superclass SSLException, so the certificate message is not hidden by the generic SSL
      // one.
      if (e.getRootCause() instanceof UnknownHostException) {
        throw new LdapConfigurationException("The host provided in the Ldap URL is not reachable : " + ldapUrl, e);
      } else if (e.getRootCause() instanceof MalformedURLException) {
        throw new LdapConfigurationException("The provided Ldap URL is not valid : " + ldapUrl, e);
      } else if (e.getRootCause() instanceof ConnectException) {
        throw new LdapConfigurationException("The connection was refused : " + ldapUrl, e);
      } else if (e.getRootCause() instanceof SSLHandshakeException) {
        throw new LdapConfigurationException("You can not connect to the secured Ldap server at  : " + ldapUrl
            + " because you did not import its certificate to your tms-trustore, or you did not ignore certificate errors using -Dtc.ssl.trustAllCerts=true when launching the TMS.", e);
      } else if (e.getRootCause() instanceof SSLException) {
        throw new LdapConfigurationException("The connection was refused, please check your Ldap server accepts SSL connections : " + ldapUrl, e);
      } else if (e instanceof ServiceUnavailableException) {
        throw new LdapConfigurationException("The host provided in the Ldap URL does not accept non secured (ldap, not ldaps) connections : " + ldapUrl, e);
      } else if (e instanceof AuthenticationException) {
        throw new LdapConfigurationException("Cannot authenticate user (did you add your systemUsername password to the keychain ?), please check your systemUsername credentials : " + systemUsername, e);
      } else if (e instanceof InvalidNameException) {
        throw new LdapConfigurationException("Invalid username : " + systemUsername, e);
      }

      // Any NamingException not matched above ends here, with the original exception kept as the
      // cause.
      throw new LdapConfigurationException("Your LDAP / Active Directory configuration is not valid, please review your configuration, this information might help you : ", e);
    } finally {
      // Runs on every path, including the configuration errors thrown from the checks.
      LdapUtils.closeContext(initialLdapContext);
    }
  }

  /**
   * Any single match counts as found; the group fills {0} of the filter as a search argument.
   */
  private static void checkGroupExists(String searchBase, DirContext initialLdapContext, SearchControls searchCtls, String searchFilter, String group) throws NamingException, LdapConfigurationException {
    Object[] searchArguments = new Object[]{group};

    NamingEnumeration answer = initialLdapContext.search(searchBase, searchFilter, searchArguments, searchCtls);
    if (!answer.hasMoreElements()) {
      throw new LdapConfigurationException("We could not find the specified group in the directory : " + group);
    }
    // else we're good
  }

  private static void checkGroupExistsLdap(String searchBase, DirContext initialLdapContext, SearchControls searchCtls, String groupFilter, String group) throws NamingException, LdapConfigurationException {
    // the group name is passed as a filter argument so that it gets escaped
    NamingEnumeration answer = initialLdapContext.search(searchBase, groupFilter, new Object[]{group}, searchCtls);
    if (!answer.hasMoreElements()) {
      throw new LdapConfigurationException("We could not find the specified group in the directory : " + group);
    }
    // else we're good
  }

  /**
   * Replaces every {0} in the template, not only the first.
   */
  public static String getDnSystemUsername(String userDnTemplate, String systemUsername) {
    return userDnTemplate.replace("{0}", systemUsername);
  }

  /**
   * Reads the group entry directly by DN rather than searching. The attribute ID must equal
   * groupAttributeMatching exactly, including case, unlike the dynamic check.
   */
  private static boolean verifyStaticGroupAttributeMatchingIsValid(DirContext ldapContext, String groupAttributeMatching, String adminGroup, String groupDnTemplate) throws NamingException {
    final Attributes attributes = ldapContext.getAttributes(groupDnTemplate.replace("{0}", adminGroup));
    final NamingEnumeration<? extends Attribute> all = attributes.getAll();
    while (all.hasMore()) {
      final Attribute next = all.next();
      if (next.getID().equals(groupAttributeMatching)) {
        return true;
      }
    }
    return false;
  }

  /**
   * The filter is the user template's prefix plus {0}: uid={0},ou=people,dc=example,dc=com gives
   * uid={0}. Returns true as soon as any matching entry carries an attribute whose ID equals
   * groupAttributeMatching, ignoring case.
   */
  private static boolean verifyDynamicGroupAttributeMatchingIsValid(DirContext ldapContext, String ldapSearchBase, String userDnTemplate, String username, String groupAttributeMatching) throws NamingException {

    SearchControls searchCtls = new SearchControls();
    searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);

    // the username is passed as a filter argument so that it gets escaped
    NamingEnumeration answer = ldapContext.search(ldapSearchBase, getUserDnPrefix(userDnTemplate) + "{0}", new Object[]{username}, searchCtls);
    while (answer.hasMoreElements()) {
      SearchResult sr = (SearchResult)answer.next();
      Attributes attrs = sr.getAttributes();

      if (attrs != null) {
        NamingEnumeration ae = attrs.getAll();
        while (ae.hasMore()) {
          Attribute attr = (Attribute) ae.next();
          if(attr.getID().equalsIgnoreCase(groupAttributeMatching)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * userDnTemplate must contain {0}; otherwise indexOf returns -1 and substring throws.
   */
  private static String getUserDnPrefix(String userDnTemplate) {
    int index = userDnTemplate.indexOf("{0}");
    return userDnTemplate.substring(0, index);
  }
}
