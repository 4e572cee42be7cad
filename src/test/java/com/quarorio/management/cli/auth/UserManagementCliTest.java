/*
 * Drives UserManagementCli end to end against a security.ini in a temporary folder, capturing
 * System.out and System.err to check help text and messages. The CLI would read the password from
 * the console, so run subclasses it and replaces the parsed Context with one that carries the
 * test's password. That Context keeps the file, user and roles that parsing produced. runFails
 * expects an IllegalArgumentException whose message also appears on stderr, followed by the usage
 * text. line and lines read the ini file back, so tests check what was actually written.
 */
package com.quarorio.management.cli.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import com.quarorio.management.user.dao.impl.IniFileUserInfoDao;

import org.apache.shiro.authc.credential.DefaultPasswordService;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UserManagementCliTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private final ByteArrayOutputStream out = new ByteArrayOutputStream();
  private final ByteArrayOutputStream err = new ByteArrayOutputStream();
  private PrintStream oldOut;
  private PrintStream oldErr;
  private String file;

  @Before
  public void capture() {
    oldOut = System.out;
    oldErr = System.err;
    System.setOut(new PrintStream(out, true));
    System.setErr(new PrintStream(err, true));
    file = new File(tmp.getRoot(), "security.ini").getPath();
  }

  @After
  public void restore() {
    System.setOut(oldOut);
    System.setErr(oldErr);
  }

  /**
   * Runs the command line as main does, with the password that the console would give.
   */
  private void run(final String password, String... args) {
    // Only parseContext is overridden; defaultExecution then runs the parsed switches as main
    // would.
    new UserManagementCli(args) {
      @Override
      protected Context parseContext(String[] args, Set<CliCommand> cliCommands) {
        Context c = super.parseContext(args, cliCommands);
        // A null password passes straight through; tests use that for commands that need no
        // password and for the no-console failure.
        return new Context(c.getFileLocation(), c.getUser(), password, c.getRoles().toArray(new String[0]));
      }
    }.defaultExecution();
  }

  private void runFails(String expectedMessage, String password, String... args) {
    try {
      run(password, args);
      fail("expected a failure");
    } catch (IllegalArgumentException e) {
      assertEquals(expectedMessage, e.getMessage());
      assertTrue(err.toString().contains(expectedMessage));
      assertTrue("help follows an error", out.toString().contains("Usage"));
    }
  }

  private List<String> lines() throws IOException {
    return Files.readAllLines(new File(file).toPath());
  }

  private String line(String user) throws IOException {
    for (String line : lines()) {
      // Matching on the name plus '=' keeps a user such as ab from matching the line of abc.
      if (line.startsWith(user + "=")) {
        return line;
      }
    }
    // null means the user has no line in the file.
    return null;
  }

  @Test
  public void helpPrintsUsageAndOneLinePerSwitchOnly() {
    run(null, "-h", "-c", file);
    assertTrue(out.toString().contains("Usage"));
    for (CliCommand c : CliCommand.values()) {
      assertTrue(out.toString().contains("  -" + c.getSwitchChar() + " " + c.getCommand().helpMessage()));
    }
    // -c would have created the file, so its absence shows that only the help ran.
    assertFalse("help vetoes the other switches", new File(file).exists());
  }

  @Test
  public void createsThenTruncatesTheFile() throws IOException {
    // Alone, -c is followed by the default command (postExecution), which wants a user.
    runFails("You need to specify a username", null, "-c", file);
    // Although the default command then fails, -c has already left a file holding just the [users]
    // header.
    assertEquals(Collections.singletonList("[users]"), lines());
    run("pw", "-c", file, "bob", "operator");
    assertTrue(line("bob").endsWith(",operator"));
    // Running -c again on a file that has a user truncates it back to the header alone.
    runFails("You need to specify a username", null, "-c", file);
    assertEquals(Collections.singletonList("[users]"), lines());
  }

  @Test
  public void addsUserWithShiroHashThenChangesPasswordOrRolesThenListsAndDeletes() throws Exception {
    // Creating the DAO on the path first makes sure the file exists; adding to a missing file is
    // refused, as the missing.ini case shows.
    new IniFileUserInfoDao(new File(file));
    run("secret", file, "alice", "admin");
    run("other", file, "carol", "operator");
    DefaultPasswordService passwords = new DefaultPasswordService();
    // An entry reads name=hash,role. The limit of 2 splits only on the first '=', so any '='
    // inside the hash survives; the comma split then puts the hash at index 0 and the role at 1.
    String[] alice = line("alice").split("=", 2)[1].split(",");
    assertTrue(alice[0].startsWith("$shiro1$"));
    assertTrue(passwords.passwordsMatch("secret", alice[0]));
    assertEquals("admin", alice[1]);

    run("changed", file, "alice");
    alice = line("alice").split("=", 2)[1].split(",");
    assertTrue(passwords.passwordsMatch("changed", alice[0]));
    assertEquals("admin", alice[1]);

    // A null password with roles changes the roles only, so the hash must stay byte for byte the
    // same.
    run(null, file, "alice", "operator");
    String[] roleChanged = line("alice").split("=", 2)[1].split(",");
    assertEquals(alice[0], roleChanged[0]);
    assertEquals("operator", roleChanged[1]);

    out.reset();
    run(null, "-R", file, "alice");
    assertTrue(out.toString().contains("Roles of user alice" + System.lineSeparator() + " - operator"));

    run(null, "-D", file, "alice");
    assertEquals(null, line("alice"));
    assertTrue(line("carol").endsWith(",operator"));
  }

  @Test
  public void usersAreFoundAfterAShortHandEditedLastLine() throws Exception {
    // The last line has no trailing separator, so adding a user must not glue the new entry onto
    // it.
    Files.write(new File(file).toPath(), ("[users]" + System.lineSeparator() + "b=h").getBytes());
    run("secret", file, "alice", "admin");
    assertEquals("b=h", line("b"));
    out.reset();
    run(null, "-R", file, "alice");
    assertTrue(out.toString().contains("Roles of user alice" + System.lineSeparator() + " - admin"));
  }

  @Test
  public void mistakesEndWithTheirMessage() throws Exception {
    String missing = new File(tmp.getRoot(), "missing.ini").getPath();
    runFails("Ini file doesn't exist: " + missing, "pw", missing, "alice", "admin");
    runFails("Ini file doesn't exits: " + missing, null, "-R", missing, "alice");
    runFails("Ini file doesn't exits: " + missing, null, "-D", missing, "alice");
    assertFalse(new File(missing).exists());

    new IniFileUserInfoDao(new File(file));
    runFails("No such role as boss", "pw", file, "alice", "boss");
    // The unknown-role error also lists the valid roles on stderr.
    assertTrue(err.toString().contains(" - admin") && err.toString().contains(" - operator"));
    runFails("Can't create a user with no roles!", "pw", file, "alice");
    runFails("You need to specify a username", "pw", file);
    runFails("You need to specify an Ini file to work with", null, "-R");
    runFails("Unknown switch: -x", null, "-x", file, "alice");
    runFails("User doesn't exist: alice", null, "-D", file, "alice");
    // With no injected password the CLI falls back to a console, which this run does not have, and
    // it fails before writing.
    runFails("No console available to grab the password from!", null, file, "alice", "admin");
    // Only the header line remains, so none of the failed commands wrote a user.
    assertEquals(1, lines().size());
  }
}
