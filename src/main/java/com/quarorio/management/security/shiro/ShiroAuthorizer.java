/*
 * Answers role and identity questions through Shiro. Role checks and getPrincipal use the subject
 * bound to the current thread. getSessionId exposes that subject's session id, and
 * getPrincipalBySessionId maps such an id back to its user.
 */
package com.quarorio.management.security.shiro;

import com.quarorio.management.security.Authorizer;
import com.quarorio.management.user.UserRole;

import java.util.Set;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.mgt.SessionsSecurityManager;
import org.apache.shiro.session.Session;
import org.apache.shiro.session.SessionException;
import org.apache.shiro.session.mgt.DefaultSessionKey;
import org.apache.shiro.session.mgt.DefaultSessionManager;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.subject.support.DefaultSubjectContext;

/**
 * Answers for the current Shiro subject, and finds the principal of a native Shiro session by its
 * id.
 */
public class ShiroAuthorizer implements Authorizer {

  public boolean isUserInRole(UserRole role) {
    // The role name comes from UserRole.toString, such as "admin", which is what the realms store.
    return SecurityUtils.getSubject().hasRole(role.toString());
  }

  public boolean isUserInAllRoles(Set<UserRole> roles) {
    return SecurityUtils.getSubject().hasAllRoles(UserRole.convertRoles(roles));
  }

  public boolean isUserInAnyRole(Set<UserRole> roles) {
    Subject subject = SecurityUtils.getSubject();
    // Each role is checked until one matches, so an empty set gives false.
    for (UserRole role : roles) {
      if (subject.hasRole(role.toString())) {
        return true;
      }
    }
    return false;
  }

  public String getPrincipal() {
    Object principal = SecurityUtils.getSubject().getPrincipal();
    return principal == null ? null : principal.toString();
  }

  /**
   * Null for an unknown session; with validate, also for an expired or stopped one.
   */
  public String getPrincipalBySessionId(String sessionId, boolean validate) {
    Session session;
    try {
      // With validate set, the security manager's getSession checks the session, so an expired or
      // stopped one raises a SessionException.
      if (validate) {
        session = SecurityUtils.getSecurityManager().getSession(new DefaultSessionKey(sessionId));
      } else {
        SessionsSecurityManager securityManager = (SessionsSecurityManager) SecurityUtils.getSecurityManager();
        // Without validate, the session is read straight from the session DAO and its state is not
        // checked. This path needs the DefaultSessionManager behind a SessionsSecurityManager.
        session = ((DefaultSessionManager) securityManager.getSessionManager()).getSessionDAO().readSession(sessionId);
      }
    } catch (SessionException e) {
      return null;
    }
    PrincipalCollection principals = session == null ? null
        : (PrincipalCollection) session.getAttribute(DefaultSubjectContext.PRINCIPALS_SESSION_KEY);
    // A session with no stored principals, such as one that never logged in, gives null.
    return principals == null ? null : principals.getPrimaryPrincipal().toString();
  }

  public String getSessionId() {
    // Passing false means that asking for the id never creates a session. A subject without a
    // session yields null.
    Session session = SecurityUtils.getSubject().getSession(false);
    return session == null ? null : session.getId().toString();
  }
}
