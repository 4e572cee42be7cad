package com.quarorio.management.userprofile.dao.impl;

import com.quarorio.management.userprofile.dao.UserProfileDao;

/**
 * The XML-file user profile store; it holds no member, as nothing calls one.
 */
public class XMLFileUserProfileDao implements UserProfileDao {
}
