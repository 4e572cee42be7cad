/*
 * Builds a UserInfo from an HTTP request and its response, and declares
 * InvalidIAInteractionException for a failed assertion.
 */
package com.quarorio.management.security;

import com.quarorio.management.user.UserInfo;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface RequestIdentityAsserter
{
  public UserInfo assertIdentity(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse)
    throws InvalidIAInteractionException;
}
