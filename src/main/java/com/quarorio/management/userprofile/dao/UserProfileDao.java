package com.quarorio.management.userprofile.dao;

/**
 * Where users' profiles are kept; registered in the ServiceLocator, no member is called yet.
 */
public interface UserProfileDao {
}
