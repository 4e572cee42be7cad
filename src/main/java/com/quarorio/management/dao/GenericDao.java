package com.quarorio.management.dao;

import java.io.Serializable;

/**
 * Base interface for data-access on a generic entity
 *
 * @param <T>  the type of the entity
 * @param <ID> the type of the entity primary key
 */
public interface GenericDao<T, ID extends Serializable> {

  /**
   * Returns the entity stored under the given key.
   */
  public T getById(ID id) throws DataAccessException;

  /**
   * Creates the specified transient instance. This is a conditional insertion in that nothing is created if the
   * instance is already persisted.
   *
   * @param user the instance to be persisted
   */
  public void create(T user) throws DataAccessException;

  /**
   * Creates the specified transient instance. Alternatively, if the instance already exists in the persistent store,
   * then it is updated.
   *
   * @param user the instance to be persisted/updated
   */
  public void createOrUpdate(T user) throws DataAccessException;

  /**
   * Deletes the specified instance.
   *
   * @param user the instance to be deleted
   */
  public void delete(T user) throws DataAccessException;

  /**
   * IniFileUserInfoDao throws UnsupportedOperationException for this and for evict.
   */
  public void flush();

  public void evict(T entity);
}
