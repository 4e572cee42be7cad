/*
 * String-keyed UserInfo store that adds a check for stored users, a truncate, and a validate call
 * that can raise DatastoreNotFoundException.
 */
package com.quarorio.management.user.dao;

import com.quarorio.management.dao.DataAccessException;
import com.quarorio.management.dao.GenericDao;
import com.quarorio.management.user.UserInfo;

public interface UserInfoDao extends GenericDao<UserInfo, String> {

  public boolean hasUserInfos() throws DataAccessException;

  public void truncate() throws DataAccessException;

  public void validate(boolean create) throws DataAccessException, DatastoreNotFoundException;
}
