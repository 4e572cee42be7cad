/*
 * Stores users as lines "name=hash,role,..." under a "[users]" header in an ini file and serves
 * the user DAO from it. Each public data operation runs inside a SynchronizedFileLockingTask,
 * which holds the DAO monitor and an exclusive file lock while doWork reads the whole file into a
 * buffer. findUserPosition finds a user's line by scanning for "name=" right after a line
 * separator; getById parses that line, create appends one, and update rewrites or removes it by
 * cutting the file at the line start and writing back the new line and the saved tail. A missing
 * file is created holding only the header, unless the constructor flag says otherwise.
 */
package com.quarorio.management.user.dao.impl;

import com.quarorio.management.dao.DataAccessException;
import com.quarorio.management.security.shiro.ShiroIniFileConstants;
import com.quarorio.management.user.UserInfo;
import com.quarorio.management.user.UserRole;
import com.quarorio.management.user.dao.DatastoreNotFoundException;
import com.quarorio.management.user.dao.UserInfoDao;
import com.quarorio.management.user.impl.DfltUserInfo;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class IniFileUserInfoDao implements UserInfoDao {

  /**
   * Header that every new or truncated file holds; hasUserInfos compares the file with it plus a
   * separator.
   */
  private static final String         USR_HEADER   = "[users]";
  /**
   * '=' separates the name from the hash in a line, so buildNewUserLine rejects names containing
   * it.
   */
  private static final Pattern        INVALID_USRNAME_CHARS = Pattern.compile("[=]");
  private static final Logger         LOG           = LoggerFactory.getLogger(IniFileUserInfoDao.class);
  /**
   * Scanning compares single bytes with this separator's characters, so lines are expected to end
   * with the platform separator.
   */
  private static final String         LINE_SEP      = System.getProperty("line.separator");

  private final File                  iniFile;

  /**
   * Uses the JVM_INI_LOCATION_PROP system property when set, otherwise the default path under the
   * user's home; a missing file is created.
   */
  public IniFileUserInfoDao() throws DataAccessException {
    this(new File(null == System.getProperty(ShiroIniFileConstants.JVM_INI_LOCATION_PROP) ? ShiroIniFileConstants.DFLT_INI_FILE_LOCATION : System.getProperty(ShiroIniFileConstants.JVM_INI_LOCATION_PROP)));
  }

  public IniFileUserInfoDao(final File iniFile) throws DataAccessException {
    this(iniFile, true);
  }
  
  /**
   * With createFile false a missing file is left alone, and validate can later report it or create
   * it.
   */
  public IniFileUserInfoDao(final File iniFile, boolean createFile) throws DataAccessException {
    this.iniFile = iniFile;
    if (createFile && !this.iniFile.exists()) {
      initIniFile();
    }
  }

  public UserInfo getById(final String username) throws DataAccessException {
    // The anonymous task cannot assign a local, so the result leaves through this reference; it
    // stays null when no line starts with the name.
    final AtomicReference<UserInfo> usrRef = new AtomicReference<UserInfo>(null);
    SynchronizedFileLockingTask task = new SynchronizedFileLockingTask() {

      @Override
      void doWork() throws DataAccessException, IOException {
        
        long cSize = fileChannel.size();
        
        // pull everything in - should be sufficient given it's size
        ByteBuffer mbb = ByteBuffer.allocate((int) cSize);
        fileChannel.read(mbb);
        mbb.flip();

        int p = findUserPosition(username, mbb);

        if (p > -1) {
          mbb.position(p);
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          byte b;
          // Stops at the separator's first byte, so on "\r\n" the '\r' is left out of the entry, or
          // at the end of a last line that has no separator.
          while (mbb.hasRemaining() && (b = mbb.get()) != LINE_SEP.charAt(0)) {
            baos.write(b);
          }
          usrRef.set(buildUserInfo(new String(baos.toByteArray())));
        }
      }

      @Override
      String getWorkDescription() {
        return String.format("Retrieving user with id '%s'", username);
      }
    };
    task.execute();
    return usrRef.get();
  }

  /**
   * Only adds: an existing line for the name is left as it is, whatever its hash or roles.
   */
  public synchronized void create(final UserInfo user) throws DataAccessException {
    SynchronizedFileLockingTask task = new SynchronizedFileLockingTask() {

      @Override
      void doWork() throws DataAccessException, IOException {
        
        long fcSize = fileChannel.size();

        // pull everything in - should be sufficient given it's size
        ByteBuffer mbb = ByteBuffer.allocate((int) fcSize);
        fileChannel.read(mbb);
        mbb.flip();

        int p = findUserPosition(user.getUsername(), mbb);

        if (p <= -1) {
          String line = buildNewUserLine(user);
          // A last line without a separator is ended first, so the new user gets a line of its own.
          if (fcSize > 0 && mbb.get((int) fcSize - 1) != LINE_SEP.charAt(LINE_SEP.length() - 1)) {
            line = LINE_SEP + line;
          }
          fileChannel.position(fcSize);
          ByteBuffer bb = ByteBuffer.wrap(line.getBytes());
          while (bb.hasRemaining()) {
            fileChannel.write(bb);
          }
        }
      }

      @Override
      String getWorkDescription() {
        return String.format("Create user %s", user);
      }
    };
    task.execute();
  }

  public void createOrUpdate(final UserInfo user) throws DataAccessException {
    SynchronizedFileLockingTask task = new SynchronizedFileLockingTask() {

      @Override
      void doWork() throws DataAccessException, IOException {
        update(fileChannel, user, true);
      }

      @Override
      String getWorkDescription() {
        return String.format("Creating or updating user %s", user);
      }
    };
    task.execute();
  }

  public void delete(final UserInfo user) throws DataAccessException {
    SynchronizedFileLockingTask task = new SynchronizedFileLockingTask() {

      @Override
      void doWork() throws DataAccessException, IOException {
        // With replace false the line is removed only when the stored entry, parsed back, equals
        // the given user.
        update(fileChannel, user, false);
      }

      @Override
      String getWorkDescription() {
        return String.format("Deleting user %s", user);
      }
    };
    task.execute();
  }
  
  public void flush() {
    throw new UnsupportedOperationException();
  }

  public void evict(UserInfo user) {
    throw new UnsupportedOperationException();
  }

  public boolean hasUserInfos() throws DataAccessException {
    final AtomicBoolean available = new AtomicBoolean(false);
    SynchronizedFileLockingTask task = new SynchronizedFileLockingTask() {

      @Override
      void doWork() throws DataAccessException, IOException {
        long fcSize = fileChannel.size();
        // pull everything in - should be sufficient given it's size
        ByteBuffer mbb = ByteBuffer.allocate((int) fcSize);
        fileChannel.read(mbb);
        mbb.flip();
        
        // compareTo orders the remaining bytes lexicographically, with an equal but shorter
        // sequence first; a file holding only "[users]" plus separator compares equal and reports
        // no users, while any further bytes make it greater.
        if (mbb.compareTo(ByteBuffer.wrap((USR_HEADER + LINE_SEP).getBytes())) > 0) {
          available.set(true);
        }
      }

      @Override
      String getWorkDescription() {
        return String.format("Determining whether datastore has any UserInfo objects available");
      }
    };
    task.execute();
    return available.get();
  }

  public void truncate() throws DataAccessException {
    SynchronizedFileLockingTask task = new SynchronizedFileLockingTask() {

      @Override
      void doWork() throws DataAccessException, IOException {
        fileChannel.truncate(0);
        ByteBuffer byteBuffer = ByteBuffer.wrap((USR_HEADER + LINE_SEP).getBytes());
        while(byteBuffer.hasRemaining()) {
          fileChannel.write(byteBuffer);
        }
      }

      @Override
      String getWorkDescription() {
        return String.format("Truncating UserInfo datastore");
      }
    };
    task.execute();
  }

  /**
   * Only existence is checked; with establish false a missing file raises
   * DatastoreNotFoundException, otherwise it is created holding the header.
   */
  public synchronized void validate(boolean establish) throws DataAccessException {
    if (!this.iniFile.exists()) {
      if (!establish) {
        throw new DatastoreNotFoundException();
      } else {
        initIniFile();
      }
    }
  }

  private static String buildNewUserLine(UserInfo userInfo) throws DataAccessException {
    Matcher m = INVALID_USRNAME_CHARS.matcher(userInfo.getUsername());
    if (m.find()) {
      throw new DataAccessException(String.format("Invalid username '%s' detected! Unable to update datastore.", userInfo.getUsername()));
    }
    // Builds name=hash,role1,role2 plus separator; e.g. user "bob", hash "h" and roles printing as
    // r1 and r2 give "bob=h,r1,r2", in the set iterator's order.
    StringBuilder sb = new StringBuilder(userInfo.getUsername());
    sb.append("=").append(userInfo.getPasswordHash());
    Set<UserRole> roles = userInfo.getRoles();
    if (roles != null) {
      Iterator<UserRole> rItr = roles.iterator();
      while (rItr.hasNext()) {
        sb.append(",").append(rItr.next().toString());
      }
    }
    sb.append(LINE_SEP);
    return sb.toString();
  }

  private static UserInfo buildUserInfo(String iniEntry) {
    // Commas split roles from the credentials, and the limit of 2 keeps any '=' inside the hash;
    // the entry comes from a line findUserPosition matched, so it always holds "name=". With no
    // roles the set stays null.
    String[] components = iniEntry.split(",");
    String[] credentials = components[0].split("=", 2);
    Set<UserRole> roles = null;
    for (int i = 1; i < components.length; i++) {
      if (roles == null) {
        roles = new HashSet<UserRole>();
      }
      // trimToNull also strips the '\r' that update's read keeps from a CRLF line.
      roles.add(UserRole.byName(trimToNull(components[i])));
    }

    return new DfltUserInfo(trimToNull(credentials[0]), trimToNull(credentials[1]), roles);
  }

  private void initIniFile() throws DataAccessException {
    File parent = this.iniFile.getParentFile();
    // Missing parent folders are created first; a null parent means a bare name resolved against
    // the working directory.
    if (parent != null && !parent.exists() && !parent.mkdirs()) {
      throw new DataAccessException(String.format("Failed to create parent folders for ini file: %s", this.iniFile.getParentFile().getAbsolutePath()));
    }
    try {
      BufferedWriter writer = new BufferedWriter(new FileWriter(this.iniFile, false));
      try {
        writer.write(USR_HEADER + LINE_SEP);
      } finally {
        try {
          writer.close();
        } catch (IOException e) {
          LOG.warn("Failed to close FileWriter creating new security ini file.");
        }
      }
    } catch (IOException e) {
      // try to remove the file.
      if (this.iniFile.exists()) {
        // A partly written file is removed so a later existence check creates it afresh.
        this.iniFile.delete();
      }
      throw new DataAccessException("Failure writing new security ini file.", e);
    }
  }

  /*
   * User adds and removals are done here
   */
  private void update(FileChannel fc, UserInfo user, boolean replace) throws IOException, DataAccessException {
    long cSize = fc.size();

    // pull everything in - should be sufficient given it's size
    ByteBuffer mbb = ByteBuffer.allocate((int) cSize);
    fc.read(mbb);
    mbb.flip();

    int p = findUserPosition(user.getUsername(), mbb);
    // findUserPosition consumed the buffer, so it is rewound to the line start, or to 0 when the
    // user is absent.
    mbb.position(p == -1 ? 0 : p);
    UserInfo thisUser = null;

    if (p > -1) {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      byte b;
      // Reads through the separator's last byte, so the separator goes out with the line, or to
      // the end of a last line that has no separator.
      while (mbb.hasRemaining() && (b = mbb.get()) != LINE_SEP.charAt(LINE_SEP.length() - 1))
        baos.write(b);
      thisUser = buildUserInfo(new String(baos.toByteArray()));
    }

    byte[] tail = null;
    // Always acts on replace; on delete only when the stored entry equals the given user.
    if (replace || user.equals(thisUser)) {
      if (p > -1) {
        // We need to remove the line
        int end = mbb.position();
        // Example: "[users]\nbob=h1,admin\neve=h2\n" is 28 bytes with bob at p=8; reading stops at
        // 21, so the 7-byte tail "eve=h2\n" is saved, the file is cut to 8, and the new bob line
        // and then the tail are written there.
        tail = new byte[(int) cSize - end];
        mbb.get(tail);
        fc.truncate(p);
        fc.position(fc.size());
      } else {
        fc.position(cSize);
        if (replace && cSize > 0 && mbb.get((int) cSize - 1) != LINE_SEP.charAt(LINE_SEP.length() - 1)) {
          fc.write(ByteBuffer.wrap(LINE_SEP.getBytes()));
        }
      }
      if (replace) {
        ByteBuffer bbReplace = ByteBuffer.wrap(buildNewUserLine(user).getBytes());
        while (bbReplace.hasRemaining()) {
          fc.write(bbReplace);
        }
      }
      if (tail != null) {
        ByteBuffer bbTail = ByteBuffer.wrap(tail);
        while (bbTail.hasRemaining()) {
          fc.write(bbTail);
        }
      }
    }
  }

  private int findUserPosition(String username, ByteBuffer buffer) throws IOException {
    int pos = -1;
    // Bytes are gathered only after a separator byte, so a match must start a line and the header
    // line is never matched.
    byte[] matchMe = (username + "=").getBytes();
    byte[] forMatch = null;
    int count = 0;
    while (buffer.hasRemaining()) {
      byte b = buffer.get();
      // Either separator byte restarts the candidate, so on "\r\n" both bytes reset it and the
      // name starts after '\n'.
      if ((LINE_SEP.length() == 2 && b == LINE_SEP.charAt(1)) || b == LINE_SEP.charAt(0)) {
        forMatch = new byte[matchMe.length];
        count = 0;
      } else if (count != matchMe.length) {
        if (forMatch != null) {
          forMatch[count++] = b;
        }
      } else if (Arrays.equals(matchMe, forMatch)) {
        // Runs on the byte after the candidate, so the position is one past it; e.g.
        // "[users]\nbob=h" with bob fills the candidate from 8 to 11, reading 'h' leaves position
        // 13, and 13-4-1 gives the line start 8.
        pos = buffer.position() - matchMe.length - 1;
        break;
      } else {
        // A mismatch stops gathering until the next separator, so "bobby=" never matches "bob=".
        forMatch = null;
        count = 0;
      }
    }

    return pos;
  }

  private abstract class SynchronizedFileLockingTask {

    private final Logger  TASK_LOG = LoggerFactory.getLogger(SynchronizedFileLockingTask.class);

    protected FileChannel fileChannel;

    public void execute() throws DataAccessException {
      // Locks the DAO, so that this JVM asks for one file lock at a time: a second one would fail.
      synchronized (IniFileUserInfoDao.this) {
        try {

          // "rw" mode creates a missing file, so operations do not rely on the constructor having
          // made it.
          RandomAccessFile raf = new RandomAccessFile(iniFile, "rw");

          fileChannel = raf.getChannel();

          try {
            // Blocks until an exclusive lock is held, keeping other processes out for the whole
            // read-modify-write in doWork.
            FileLock lock = fileChannel.lock();
            try {
              doWork();
            } finally {
              try {
                lock.release();
              } catch (IOException e) {
                TASK_LOG.warn(String.format("[%s]: Failure to release lock.", getWorkDescription()));
              }
            }
          } finally {

            try {
              // The lock is released before the channel closes, and close failures are only logged
              // so they do not replace doWork's outcome.
              fileChannel.close();
            } catch (IOException e) {
              TASK_LOG.warn(String.format("[%s]: Failure to close FileChannel.", getWorkDescription()));
            }
            try {
              raf.close();
            } catch (IOException e) {
              TASK_LOG.warn(String.format("[%s]: Failure to close IniFile.", getWorkDescription()));
            }
          }
        } catch (IOException e) {
          // IOExceptions from opening, locking or doWork are wrapped with the task's description.
          throw new DataAccessException(String.format("[%s]: Failed to handle request.", getWorkDescription()), e);
        }
      }
    }
    
    abstract void doWork() throws DataAccessException, IOException;
    
    abstract String getWorkDescription();
  }

  /**
   * Trims the input string and then returns null if the result is either null or of zero length. All other
   * cases, return the trimmed string.
   *
   * @param string string to parse
   * @return trimmed string
   */
  private static String trimToNull(String string) {
    return string == null || string.trim().length() == 0 ? null : string.trim();
  }
}
