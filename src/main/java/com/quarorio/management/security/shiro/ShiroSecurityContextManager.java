/*
 * Keeps users in two stores: the ini-file DAO and the in-memory Shiro realm. Each write goes to
 * the DAO first, and the realm changes only if that write succeeds, so a DAO failure leaves the
 * realm as it was. getUser reads from the realm alone. Every public method is synchronized on this
 * instance, so callers going through it never see the two stores mid-change.
 * hasValidSecurityContext requires a non-empty realm plus a valid DAO that holds user infos.
 */
package com.quarorio.management.security.shiro;

import com.quarorio.management.dao.DataAccessException;
import com.quarorio.management.security.SecurityContextManager;
import com.quarorio.management.security.shiro.realm.TCIniRealm;
import com.quarorio.management.user.UserInfo;
import com.quarorio.management.user.UserRole;
import com.quarorio.management.user.dao.DatastoreNotFoundException;
import com.quarorio.management.user.dao.impl.IniFileUserInfoDao;
import com.quarorio.management.user.impl.DfltUserInfo;
import com.quarorio.management.user.services.UserService;

import org.apache.shiro.authc.SimpleAccount;
import org.quarorio.management.ServiceExecutionException;

public final class ShiroSecurityContextManager
  implements SecurityContextManager, UserService
{
  private final IniFileUserInfoDao iniUserInfoDao;
  private final TCIniRealm tcIniRealm;

  public ShiroSecurityContextManager(IniFileUserInfoDao iniUserInfoDao, TCIniRealm tcIniRealm)
  {
    this.iniUserInfoDao = iniUserInfoDao;
    this.tcIniRealm = tcIniRealm;
  }

  public synchronized void addUser(UserInfo user)
    throws ServiceExecutionException
  {
    try
    {
      this.iniUserInfoDao.create(user);
    }
    catch (DataAccessException e)
    {
      // The DataAccessException is not chained, so only the user's string form reaches the caller.
      throw new ServiceExecutionException(String.format("Unable to create '%s'. Check the configured location of the security ini file and the file permissions for the user that started the application.", user));
    }

    // A null role set becomes a null roles array; otherwise each role is converted to its name
    // string for the realm.
    this.tcIniRealm.addAccount(user.getUsername(), user.getPasswordHash(),
      user.getRoles() == null ? null : UserRole.convertRoles(user.getRoles()).toArray(new String[0]));
  }

  public synchronized void updateUser(UserInfo user) throws ServiceExecutionException
  {
    try {
      this.iniUserInfoDao.createOrUpdate(user);
    }
    catch (DataAccessException e)
    {
      throw new ServiceExecutionException(String.format("Unable to update '%s'. Check the configured location of the security ini file and the file permissions for the user that started the application.", user));
    }

    // The account the realm already holds is changed in place, with the new hash and roles
    // replacing the old ones.
    SimpleAccount acct = this.tcIniRealm.getAccount(user.getUsername());
    acct.setCredentials(user.getPasswordHash());
    acct.setRoles(UserRole.convertRoles(user.getRoles()));
  }

  public synchronized void disableUser(String username)
  {
    // Only the realm account is locked, and the ini file is not written; an unknown username is
    // ignored.
    SimpleAccount acct = this.tcIniRealm.getAccount(username);
    if (acct != null)
      acct.setLocked(true);
  }

  public synchronized void deleteUser(UserInfo user)
    throws ServiceExecutionException
  {
    try
    {
      this.iniUserInfoDao.delete(user);
    }
    catch (DataAccessException e) {
      throw new ServiceExecutionException(String.format("Unable to delete '%s'. Check the configured location of the security ini file and the file permissions for the user that started the application.", user));
    }

    // The realm account is removed only after the file delete succeeds.
    this.tcIniRealm.removeAccount(user.getUsername());
  }

  public synchronized UserInfo getUser(String username)
  {
    SimpleAccount acct = this.tcIniRealm.getAccount(username);

    // Returns null for an unknown username; otherwise it rebuilds a DfltUserInfo from the realm's
    // credentials (as a string) and its role names.
    return acct == null ? null : new DfltUserInfo(
      username, 
      acct
      .getCredentials().toString(), 
      UserRole.convertRoleNames(acct
      .getRoles()));
  }

  public synchronized boolean hasValidSecurityContext()
  {
    boolean valid = true;

    // An empty realm gives false straight away, and the DAO is then not consulted.
    if (this.tcIniRealm.isEmpty()) {
      valid = false;
    }
    if (valid) {
        try {
          this.iniUserInfoDao.validate(false);
          // The context is valid only if validation passes and the datastore actually holds user
          // infos.
          valid = this.iniUserInfoDao.hasUserInfos();
        }
        catch (DatastoreNotFoundException dnfe) {
            // A missing datastore counts as invalid, while any other DataAccessException is
            // rethrown unchecked.
            valid = false;
        }
        catch (DataAccessException e) {
          throw new RuntimeException(e);
        }
    }

    return valid;
  }
}
