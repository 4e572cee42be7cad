/*
 * Resolves the role names of an Active Directory user. The user entry is searched for, the DNs in
 * its memberOf values are reduced to group CNs, and those CNs are handed to the inherited
 * getRoleNamesForGroups.
 */
package com.quarorio.management.security.shiro.realm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.apache.shiro.realm.ldap.LdapUtils;

/**
 * Active Directory flavour of LdapRealm: the user entry is found by its userPrincipalName under
 * searchBase, and the CN of each group its memberOf attribute names is looked up in groupRolesMap.
 */
public class ActiveDirectoryRealm extends LdapRealm {

  @Override
  protected Set<String> getRoleNamesForUser(String username, LdapContext ldapContext) throws NamingException {
    // The LinkedHashSet drops duplicate roles and keeps the order in which they are first seen,
    // across all matching entries.
    Set<String> roleNames = new LinkedHashSet<String>();
    SearchControls searchCtls = new SearchControls();
    searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);
    searchCtls.setReturningAttributes(new String[] { "memberOf" });
    // The username is passed as filter argument {0} rather than concatenated, so JNDI escapes any
    // filter characters in it.
    NamingEnumeration<SearchResult> answer = ldapContext.search(searchBase, "(&(objectClass=*)(userPrincipalName={0}))",
        new Object[] { username }, searchCtls);
    // Every matching entry adds its groups to the result. An entry without memberOf adds none.
    while (answer.hasMore()) {
      Attribute memberOf = answer.next().getAttributes().get("memberOf");
      if (memberOf != null) {
        roleNames.addAll(getRoleNamesForGroups(groupNames(LdapUtils.getAllAttributeValues(memberOf))));
      }
    }
    return roleNames;
  }

  /**
   * "CN=admins,OU=Groups,DC=example,DC=com" gives "admins".
   */
  private static List<String> groupNames(Collection<String> groupDns) throws NamingException {
    List<String> names = new ArrayList<String>();
    for (String groupDn : groupDns) {
      List<Rdn> rdns = new LdapName(groupDn).getRdns();
      // LdapName lists RDNs from right to left, so the last element is the leftmost part of the
      // DN. For "CN=admins,OU=Groups,DC=example,DC=com" that is CN=admins.
      Rdn rdn = rdns.get(rdns.size() - 1);
      // A group whose leftmost RDN is not CN, such as "OU=x,DC=y", is skipped. The type comparison
      // ignores case.
      if (rdn.getType().equalsIgnoreCase("CN")) {
        names.add(rdn.getValue().toString());
      }
    }
    return names;
  }
}
