package com.quarorio.management.cli.auth;

import com.quarorio.management.dao.DataAccessException;
import com.quarorio.management.user.dao.impl.IniFileUserInfoDao;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Gets filled in when building the context. When user plays with this CLI, he can come up with a pretty complex
 * scenario, and this is all stored in here.
 *
 */
class Context {
  private final String fileLocation;
  private final String user;
  /**
   * A null password makes CreateOrAlterUserCommand prompt for one on the console.
   */
  private final String password;
  private final Set<String> roles;
  private IniFileUserInfoDao iniFileUserInfoDao;

  public Context(String fileLocation, String user, String password, String... roles) {
    this.fileLocation = fileLocation;
    this.user = user;
    this.password = password;
    // Duplicate role names collapse into one entry, and the set is read-only after construction.
    this.roles = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(roles)));
  }

  public String getFileLocation() {
    return fileLocation;
  }

  /**
   * Creates the DAO on first call and then reuses it, so every command in one run shares the same
   * instance.
   */
  public synchronized IniFileUserInfoDao getOrCreateFileDao() throws DataAccessException {
    if (iniFileUserInfoDao != null) {
      return iniFileUserInfoDao;
    }
    iniFileUserInfoDao = new IniFileUserInfoDao(new File(fileLocation), false);
    return iniFileUserInfoDao;
  }

  public String getUser() {
    return user;
  }

  public Set<String> getRoles() {
    return roles;
  }

  public String getPassword() {
    return password;
  }
}
