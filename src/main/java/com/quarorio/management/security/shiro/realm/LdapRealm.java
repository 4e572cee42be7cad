/*
 * Maps LDAP group membership to Shiro role names for authorization. queryForAuthorizationInfo
 * opens the system context, collects roles through getRoleNamesForUser, closes the context, adds
 * operator to any set holding admin and wraps the result. With dynamicGroupConfiguration the
 * user's own entry is searched under searchBase and the values of its groupAttributeMatching
 * attribute are mapped through groupRolesMap. Otherwise each groupRolesMap key becomes a DN
 * through groupDnTemplate, the subtree beneath it is collected, and the user's DN is looked for
 * among the member values of each collected entry. Configuration arrives through the setters, and
 * a later groupRolesMap setter call replaces an earlier one.
 */
package com.quarorio.management.security.shiro.realm;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.ldap.JndiLdapRealm;
import org.apache.shiro.realm.ldap.LdapContextFactory;
import org.apache.shiro.realm.ldap.LdapUtils;
import org.apache.shiro.subject.PrincipalCollection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LdapRealm extends JndiLdapRealm {

  private static final String           GROUPDN_SUBSTITUTION_TOKEN = "{0}";
  private static final Logger           log                        = LoggerFactory.getLogger(LdapRealm.class);
  private static final String           OPERATOR                   = "operator";
  private static final String           ADMIN                      = "admin";
  /**
   * Name of the attribute read for membership: group names on the user entry in dynamic mode,
   * member DNs on group entries in static mode.
   */
  private String                        groupAttributeMatching;
  /**
   * Chooses the search on the user's entry (true) or the scan of configured groups (false); false
   * unless set.
   */
  private boolean                       dynamicGroupConfiguration;
  /**
   * DN pattern with {0} standing for a groupRolesMap key, used only in static mode; e.g.
   * "cn={0},ou=groups" with key "admins" gives "cn=admins,ou=groups".
   */
  private String                        groupDnTemplate;

  protected static final String         ROLE_NAMES_DELIMETER      = ",";
  /**
   * Group name to role names; in dynamic mode keys must equal the group values read from LDAP, in
   * static mode they fill groupDnTemplate.
   */
  protected Map<String, Set<String>>    groupRolesMap;
  protected String                      searchBase;

  /**
   * Builds an <tt>AuthorizationInfo</tt> object by querying the LDAP context for the
   * groups that a user is a member of. The groups are then translated into role names by using the configured {@link
   * #groupRolesMap}.
   * <p/>
   * This implementation expects the <tt>principal</tt> argument to be a String username.
   * <p/>
   * Subclasses can override this method to determine authorization data differently.
   *
   * @param principals     the principal of the Subject whose account is being retrieved.
   * @param ldapContextFactory the factory used to create LDAP connections.
   * @return the AuthorizationInfo for the given Subject principal.
   */
  protected AuthorizationInfo queryForAuthorizationInfo(final PrincipalCollection principals, final LdapContextFactory ldapContextFactory)
      throws NamingException {

    String username = (String) getAvailablePrincipal(principals);
    LdapContext ldapContext = ldapContextFactory.getSystemLdapContext();
    Set<String> roleNames;
    try {
      roleNames = getRoleNamesForUser(username, ldapContext);
    } finally {
      // Closed in finally so the system connection is released even when the role lookup throws.
      LdapUtils.closeContext(ldapContext);
    }
    // Adds to the set in place, which works because getRoleNamesForUser builds a mutable
    // LinkedHashSet.
    fixRoleNamesForTMS(roleNames);
    return buildAuthorizationInfo(roleNames);
  }

  protected AuthorizationInfo buildAuthorizationInfo(Set<String> roleNames) {
    return new SimpleAuthorizationInfo(roleNames);
  }

  protected Set<String> getRoleNamesForUser(String username, LdapContext ldapContext)
      throws NamingException {

    Set<String> roleNames = new LinkedHashSet<String>();

    if (dynamicGroupConfiguration) {
      SearchControls searchCtls = new SearchControls();
      searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);
      // getUserDnPrefix is the user DN template's text before {0}; with template
      // "uid={0},ou=users" the filter becomes (&(objectClass=*)(uid={0})), and JNDI fills {0} from
      // searchArguments with the username escaped.
      String searchFilter = "(&(objectClass=*)(" + getUserDnPrefix() + GROUPDN_SUBSTITUTION_TOKEN + "))";
      Object[] searchArguments = new Object[] { username };

      NamingEnumeration answer = ldapContext.search(searchBase, searchFilter, searchArguments, searchCtls);
      while (answer.hasMoreElements()) {
        SearchResult sr = (SearchResult) answer.next();

        if (log.isDebugEnabled()) {
          log.debug("Retrieving group names for user [" + sr.getName() + "]");
        }

        Attributes attrs = sr.getAttributes();

        if (attrs != null) {
          NamingEnumeration ae = attrs.getAll();
          while (ae.hasMore()) {
            Attribute attr = (Attribute) ae.next();

            // Attribute IDs are matched ignoring case here, whereas static mode's
            // isAMemberAttribute compares them exactly.
            if (attr.getID().equalsIgnoreCase(groupAttributeMatching)) {
              Collection<String> groupNames = LdapUtils.getAllAttributeValues(attr);
              if (log.isDebugEnabled()) {
                log.debug("Groups found for user [" + username + "]: " + groupNames);
              }

              Collection<String> rolesForGroups = getRoleNamesForGroups(groupNames);
              roleNames.addAll(rolesForGroups);
            }
          }
        }
      }
    } else { // Static group membership configuration

      // Maps each configured group DN, and each member-bearing entry beneath it, to the configured
      // group's roles.
      Map<String, Set<String>> groupAndSubGroupsRolesMap = getGroupAndSubGroupRolesMap(ldapContext);

      // Let's get the member list for each group
      for (Entry<String, Set<String>> groupRoleEntry : groupAndSubGroupsRolesMap.entrySet()) {

        // A NamingException here ends the whole lookup, unlike search failures while collecting
        // groups, which are only logged.
        Attributes attributes = ldapContext.getAttributes(groupRoleEntry.getKey());
        NamingEnumeration<? extends Attribute> all = attributes.getAll();

        while (all.hasMore()) {
          Attribute next = all.next();
          if (isAMemberAttribute(next)) {
            Collection<String> allAttributeValues = LdapUtils.getAllAttributeValues(next);
            for (String attributeValues : allAttributeValues) {
              // Exact string comparison with the DN built from the user DN template, e.g.
              // "uid=jsmith,ou=users"; a value differing only in case or spacing does not match.
              if (attributeValues.equals(getUserDn(username))) {
                for (String role : groupRoleEntry.getValue()) {
                  roleNames.add(role);
                }
              }
            }
          }
        }
      }
    }
    return roleNames;
  }

  protected Collection<String> getRoleNamesForGroups(Collection<String> groupNames) {
    // Groups without a map entry are skipped, and a null groupRolesMap yields an empty set.
    Set<String> roleNames = new HashSet<String>(groupNames.size());
    if (groupRolesMap != null) {
      for (String groupName : groupNames) {
        Set<String> rolesForGroup = groupRolesMap.get(groupName);
        if (rolesForGroup != null) {
          for (String roleName : rolesForGroup) {
            if (log.isDebugEnabled()) {
              log.debug("User is member of group [" + groupName + "] so adding role [" + roleName + "]");
            }
            roleNames.add(roleName);
          }
        }
      }
    }
    return roleNames;
  }

  private Map<String, Set<String>> getGroupRolesMapDn(Map<String, Set<String>> groupRolesMap) {
    Map<String, Set<String>> groupRolesMapWithDn = new HashMap<String, Set<String>>();

    for (Entry<String, Set<String>> groupRolesEntry : groupRolesMap.entrySet()) {
      String simpleGroupName = groupRolesEntry.getKey();
      String groupNameWithDn = getGroupDn(simpleGroupName);
      groupRolesMapWithDn.put(groupNameWithDn, groupRolesEntry.getValue());
    }

    return groupRolesMapWithDn;
  }

  private String getGroupDn(String groupRolesMapKey) {
    // String.replace swaps every {0}, so static mode needs groupDnTemplate set before any lookup.
    return groupDnTemplate.replace(GROUPDN_SUBSTITUTION_TOKEN, groupRolesMapKey);
  }

  private void fixRoleNamesForTMS(Set<String> roleNames) {
    // add operator role if we have admin
    if (roleNames.contains(ADMIN)) {
      if (log.isDebugEnabled()) {
        log.debug("User has role [" + ADMIN + "] so adding role [" + OPERATOR + "]");
      }
      roleNames.add(OPERATOR);
    }
  }

  private boolean isAMemberAttribute(Attribute attribute) {
    // Case-sensitive: with groupAttributeMatching "member", an attribute reported as "Member" does
    // not count.
    return attribute.getID().equals(groupAttributeMatching);
  }

  private Map<String, Set<String>> getGroupAndSubGroupRolesMap(LdapContext ldapContext) {

    Map<String, Set<String>> groupAndSubGroupsRolesMap = new HashMap<String, Set<String>>();
    SearchControls searchCtls = new SearchControls();
    searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);

    // Read the groupRolesMap and setup all the groups and subgroups we are interested in
    for (Entry<String, Set<String>> groupRoleEntry : getGroupRolesMapDn(groupRolesMap).entrySet()) {
      // Put before the search so the configured group stays in the map even when searching beneath
      // it fails.
      groupAndSubGroupsRolesMap.put(groupRoleEntry.getKey(), groupRoleEntry.getValue());
      NamingEnumeration<SearchResult> enumeration;
      try {
        // Search for all the objects under groupRoleEntry.getKey() DN
        enumeration = ldapContext.search(groupRoleEntry.getKey(), "(objectClass=*)", searchCtls);
        // Subtree scope includes the group entry itself, so it may be put again with the same
        // roles.
        while (enumeration.hasMoreElements()) {
          SearchResult sr = enumeration.next();

          Attributes attrs = sr.getAttributes();
          if (attrs != null) {
            NamingEnumeration ae = attrs.getAll();
            while (ae.hasMore()) {
              Attribute attr = (Attribute) ae.next();

              if (isAMemberAttribute(attr)) {
                // Nested entries inherit the configured group's roles, keyed by full DN; an entry
                // reached from two configured groups keeps whichever roles are put last, and
                // HashMap iteration order is unspecified.
                groupAndSubGroupsRolesMap.put(sr.getNameInNamespace(), groupRoleEntry.getValue());
              }
            }
          }
        }

      } catch (NamingException e) {
        // Logged and skipped so the remaining groups are still collected.
        log.error("Impossible to search the group : " + groupRoleEntry.getKey(), e);
      }

    }

    return groupAndSubGroupsRolesMap;
  }

  public void setGroupAttributeMatching(String groupAttributeMatching) {
    this.groupAttributeMatching = groupAttributeMatching;
  }

  public void setDynamicGroupConfiguration(boolean dynamicGroupConfiguration) {
    this.dynamicGroupConfiguration = dynamicGroupConfiguration;
  }

  //Dependency Injection
  public void setGroupRolesMap(Map<String, Set<String>> groupRolesMap) {
    this.groupRolesMap = groupRolesMap;
  }
  
  // Dependency Injection
  public void setGroupRolesMapAsString(Map<String, String> groupRolesMap) {
    // Replaces any earlier map; e.g. {"admins" -> "admin, operator"} becomes {"admins" -> {admin,
    // operator}}.
    this.groupRolesMap = new HashMap<String, Set<String>>();
    Set<String> rolesForGroup;
    for (Entry<String, String> entry : groupRolesMap.entrySet()) {
      rolesForGroup = getRolesFromString(entry.getValue());
      this.groupRolesMap.put(entry.getKey(), rolesForGroup);
    }
  }

  private Set<String> getRolesFromString(String rolesInString) {
    // Split on commas and each part trimmed; an empty string yields a set holding one empty name.
    String[] splitRoles = rolesInString.split(ROLE_NAMES_DELIMETER);
    Set<String> roles = new HashSet<String>();
    for (String role : splitRoles) {
      roles.add(role.trim());
    }
    return roles;
  }
  
  public void setSearchBase(String searchBase) {
    this.searchBase = searchBase;
  }

  public String getGroupDnTemplate() {
    return groupDnTemplate;
  }

  public void setGroupDnTemplate(String groupDnTemplate) {
    this.groupDnTemplate = groupDnTemplate;
  }

  /**
   * Stores the DN built from the user DN template as the factory's system username and keeps the
   * plain name beside it; the context factory must be a TCJndiLdapContextFactory, and the template
   * should be set before this runs.
   */
  public void setSystemUsername(String systemUsername) {
    ((TCJndiLdapContextFactory) super.getContextFactory()).setSystemUsername(getUserDn(systemUsername));
    ((TCJndiLdapContextFactory) super.getContextFactory()).setSimpleSystemUsername(systemUsername);
  }
}
