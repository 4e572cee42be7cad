package com.quarorio.management.user.dao;

import com.quarorio.management.dao.DataAccessException;

/**
 * The store that a DAO works on does not exist (yet).
 */
public class DatastoreNotFoundException extends DataAccessException {

  public DatastoreNotFoundException() {
  }
}
