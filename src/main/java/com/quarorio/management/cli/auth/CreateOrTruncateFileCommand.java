package com.quarorio.management.cli.auth;

import com.quarorio.management.cli.CommandInvocationException;
import com.quarorio.management.dao.DataAccessException;
import com.quarorio.management.user.dao.DatastoreNotFoundException;
import com.quarorio.management.user.dao.UserInfoDao;

/**
 * Leaves an empty ini file at the given location: an existing file is truncated, a missing one is
 * created.
 */
class CreateOrTruncateFileCommand extends ValidatingCommand {

  @Override
  public void execute(Context context) throws CommandInvocationException {
    validateFile(context);
    // Relies on validate(false) throwing for a missing file; the catch branch then calls
    // validate(true) to create it.
    try {
      final UserInfoDao fileDao = context.getOrCreateFileDao();
      try {
        //if the file doesn't exists, this throws a DatastoreNotFoundException
        fileDao.validate(false);
        //if the file does exists, this wipes it out
        fileDao.truncate();
        System.out.println(context.getFileLocation() + " truncated!");
      } catch (DatastoreNotFoundException e) {
        //file doesn't exists, now this forces it to be created
        fileDao.validate(true);
        System.out.println(context.getFileLocation() + " created!");

      }
    } catch (DataAccessException e) {
      throw new CommandInvocationException("Couldn't write file ? open it ? no idea... but something wrong !", e);
    }
  }

  @Override
  public String helpMessage() {
    return "Creates the Ini file if it doesn't yet exist, truncate it otherwise";
  }
}
