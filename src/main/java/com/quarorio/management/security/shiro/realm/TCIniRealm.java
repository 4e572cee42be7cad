package com.quarorio.management.security.shiro.realm;

import com.quarorio.management.security.shiro.ShiroIniFileConstants;

import java.io.File;

import org.apache.shiro.authc.SimpleAccount;
import org.apache.shiro.config.Ini;
import org.apache.shiro.realm.text.IniRealm;

/**
 * The users of the security ini file (system property JVM_INI_LOCATION_PROP, else
 * DFLT_INI_FILE_LOCATION), as IniFileUserInfoDao writes them. A missing file, or one without users,
 * gives an empty realm. Accounts can be looked up, added and removed while it runs.
 */
public class TCIniRealm extends IniRealm {

  @Override
  protected void onInit() {
    File iniFile = new File(System.getProperty(ShiroIniFileConstants.JVM_INI_LOCATION_PROP, ShiroIniFileConstants.DFLT_INI_FILE_LOCATION));
    if (iniFile.exists()) {
      Ini ini = new Ini();
      ini.loadFromPath(iniFile.getAbsolutePath());
      Ini.Section users = ini.getSection(USERS_SECTION_NAME);
      if (users != null) {
        processUserDefinitions(users);
      }
    }
  }

  public SimpleAccount getAccount(String username) {
    return getUser(username);
  }

  public void removeAccount(String username) {
    USERS_LOCK.writeLock().lock();
    try {
      users.remove(username);
    } finally {
      USERS_LOCK.writeLock().unlock();
    }
  }

  public boolean isEmpty() {
    USERS_LOCK.readLock().lock();
    try {
      return users.isEmpty();
    } finally {
      USERS_LOCK.readLock().unlock();
    }
  }
}
