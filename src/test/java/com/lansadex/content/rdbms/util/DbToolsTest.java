package com.lansadex.content.rdbms.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lansadex.content.TestSystem;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.SiteJobTest;
import com.lansadex.content.rdbms.RdbmsSchemaStatus;
import com.lansadex.content.rdbms.connection.ConnectionContext;
import com.lansadex.content.rdbms.impl.RdbmsContext;
import com.lansadex.content.rdbms.impl.Vendor;
import com.lansadex.content.rdbms.impl.Vendor.Errors;
import com.lansadex.content.rdbms.impl.Vendor.Operations;
import com.lansadex.content.rdbms.schema.SchemaConnection;

/**
 * The database tools: DbCreate, DbCheckSchema, DbCheckData, DbUpdate, DbListFolders, DbListFolderContents, DbReset,
 * DbDelete, DbErrorCodes.
 */
class DbToolsTest
{
  @BeforeAll
  static void database() throws Exception
  {
    // The site creates its system content types, which the schema check below expects.
    TestSystem.site();
  }

  /** On the test database, where the site has made its system content types. */
  @Test
  void schemaChecksCleanAndUpdateChangesNothing() throws Exception
  {
    assertTrue(DbUtil.checkSchema());

    RdbmsSchemaStatus before = RdbmsContext.content().getVendor().getSchema().getStatus();
    DbUtil.updateSchema();
    RdbmsSchemaStatus after = RdbmsContext.content().getVendor().getSchema().getStatus();
    assertEquals(RdbmsSchemaStatus.Version.LATEST, after.currentVersion);
    // An unchanged updatedDate shows that updating a schema already at LATEST writes nothing.
    assertEquals(before.updatedDate, after.updatedDate);
    assertTrue(DbUtil.checkSchema());
  }

  @Test
  void listingsPrintTheSeededFolderTree() throws Exception
  {
    String folders = output(new DbListFolders());
    assertTrue(folders.startsWith("System"), folders);
    // Each level indents two more spaces: System, then Content, then Root.
    assertTrue(folders.contains("\n  Content") && folders.contains("\n    Root"), folders);
    assertTrue(output(new DbListFolderContents()).contains("Administrator"));
  }

  /** Each folder directly under Root is a section; a folder moved to another section takes its content along. */
  @Test
  void checkDataFindsTheSectionsOfNewAndMovedItemsValid() throws Exception
  {
    Site site = TestSystem.site();
    site.setCurrentUser(site.getAccountToolbox().getAdministrator());
    Folder a = SiteJobTest.folder(site.getRootFolder(), "section A");
    Folder moved = SiteJobTest.folder(a, "moved");
    SiteJobTest.item(SiteJobTest.folder(moved, "sub"), SiteJobTest.type(moved, "type"), "item");
    moved.edit();
    moved.setContainer(SiteJobTest.folder(site.getRootFolder(), "section B"));
    moved.save();
    moved.cancel();
    // output fails the test if the check reports errors.
    output(new DbCheckData());
  }

  /** As the README runs them, each in a JVM of its own, on a fresh database of their own. */
  @Test
  void createCheckDataResetAndDelete() throws Exception
  {
    // Copies the configuration and points its paths and database name at "tools", so the child
    // JVMs work on a database of their own.
    File config = new File("target/test-config-tools");
    config.mkdirs();
    for (File file : TestSystem.CONFIG.listFiles(File::isFile)) {
      String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
          .replace(TestSystem.CONFIG.getPath() + "/", config.getPath() + "/").replace("/db/content;", "/db/tools;");
      Files.write(new File(config, file.getName()).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
    // Must name the same database the rewritten configuration uses.
    String url = "jdbc:h2:./" + TestSystem.DATA.getPath() + "/db/tools;MODE=MSSQLServer";
    run(config, "DbCreate");
    run(config, "DbCheckData");
    // the security and schedules folders each other's parent: the check reports the cycle and ends
    try (Connection connection = DriverManager.getConnection(url, "sa", "");
         Statement statement = connection.createStatement()) {
      statement.executeUpdate("UPDATE PCSDIRECTORY SET FOLDERID = 6 WHERE DIRECTORYID = 5");
      statement.executeUpdate("UPDATE PCSDIRECTORY SET FOLDERID = 5 WHERE DIRECTORYID = 6");
    }
    Process check = start(config, "DbCheckData");
    // A hung check is killed before the assert, so no process outlives the test. exitValue is
    // valid only once the process has ended, which the wait after destroyForcibly ensures. Exit
    // code 1 is the reported cycle.
    boolean ended = check.waitFor(2, TimeUnit.MINUTES);
    check.destroyForcibly().waitFor();
    assertTrue(ended, "DbCheckData: see target/DbCheckData.log");
    assertEquals(1, check.exitValue());
    try (Connection connection = DriverManager.getConnection(url, "sa", "");
         PreparedStatement delete = connection.prepareStatement("DELETE FROM PCSDIRECTORY WHERE DIRECTORYID = ?")) {
      // Removes seed folder 1000, which DbReset must put back.
      delete.setInt(1, 1000);
      assertEquals(1, delete.executeUpdate());
    }
    run(config, "DbReset");
    try (Connection connection = DriverManager.getConnection(url, "sa", "")) {
      assertTrue(connection.createStatement().executeQuery("SELECT * FROM PCSDIRECTORY WHERE DIRECTORYID = 1000").next());
    }
    run(config, "DbDelete");
    try (Connection connection = DriverManager.getConnection(url, "sa", "")) {
      SQLException missing =
          assertThrows(SQLException.class, () -> connection.createStatement().executeQuery("SELECT * FROM PCSSYSTEM"));
      assertEquals(Errors.TABLE_DOES_NOT_EXIST, RdbmsContext.content().getVendor().getErrorCode(Operations.SELECT, missing));
    }
  }

  @Test
  void eachProvokedErrorMapsToItsCategory() throws Exception
  {
    Vendor vendor = RdbmsContext.content().getVendor();
    ConnectionContext context = RdbmsContext.content().getConnectionContext();
    SchemaConnection first = new SchemaConnection(context);
    Statement statement = first.open();
    try {
      // IFEXISTS=TRUE stops H2 from creating the database, so the connection fails as missing.
      String absent = "jdbc:h2:./" + TestSystem.DATA.getPath() + "/db/absent;IFEXISTS=TRUE";
      assertEquals(Errors.DATABASE_DOES_NOT_EXIST, vendor.getErrorCode(Operations.CONNECT,
          assertThrows(SQLException.class, () -> DriverManager.getConnection(absent, "sa", ""))));
      assertEquals(Errors.TABLE_DOES_NOT_EXIST, vendor.getErrorCode(Operations.DROP_TABLE, fails(statement, "DROP TABLE ERRORCODES")));
      statement.executeUpdate("CREATE TABLE ERRORCODES (Y INTEGER NOT NULL, Z INTEGER NOT NULL, PRIMARY KEY (Y))");
      // The unique index on Z makes both the insert and the update below collide.
      statement.executeUpdate("CREATE UNIQUE INDEX IX_ERRORCODES ON ERRORCODES (Z)");
      statement.executeUpdate("INSERT INTO ERRORCODES (Y, Z) VALUES (0, 0), (1, 1)");
      first.commit();
      assertEquals(Errors.TABLE_ALREADY_EXISTS,
          vendor.getErrorCode(Operations.CREATE_TABLE, fails(statement, "CREATE TABLE ERRORCODES (Y INTEGER)")));
      assertEquals(Errors.DUPLICATE_ROW,
          vendor.getErrorCode(Operations.INSERT, fails(statement, "INSERT INTO ERRORCODES (Y, Z) VALUES (0, 2)")));
      SQLException duplicate = fails(statement, "UPDATE ERRORCODES SET Z = 0 WHERE Y = 1");
      assertEquals(Errors.DUPLICATE_ROW, vendor.getErrorCode(Operations.UPDATE, duplicate));
      assertTrue(vendor.isDuplicateRow(duplicate));
      // The query matches no row, so next returns false and getInt then throws the empty-row
      // error.
      ResultSet none = statement.executeQuery("SELECT Z FROM ERRORCODES WHERE Y = -1");
      none.next();
      assertTrue(vendor.isEmptyRow(assertThrows(SQLException.class, () -> none.getInt(1))));

      // two transactions take the two rows in opposite orders: the database aborts one of them
      first.getConnection().setAutoCommit(false);
      statement.executeUpdate("UPDATE ERRORCODES SET Z = 10 WHERE Y = 0");
      CountDownLatch secondHoldsRow1 = new CountDownLatch(1);
      CompletableFuture<SQLException> second = CompletableFuture.supplyAsync(() -> {
        SchemaConnection other = new SchemaConnection(context);
        try {
          Statement otherStatement = other.open();
          other.getConnection().setAutoCommit(false);
          otherStatement.executeUpdate("UPDATE ERRORCODES SET Z = 21 WHERE Y = 1");
          // Counted down once row 1 is held, and again in finally so the main thread is not left
          // waiting if the second transaction fails earlier.
          secondHoldsRow1.countDown();
          otherStatement.executeUpdate("UPDATE ERRORCODES SET Z = 20 WHERE Y = 0");
          return null;
        }
        catch (SQLException e) {
          return e;
        }
        finally {
          secondHoldsRow1.countDown();
          other.close();
        }
      });
      secondHoldsRow1.await();
      SQLException deadlock = null;
      try {
        // Each side now waits on the row the other holds. The database may abort either one: if it
        // aborts this side, the rollback frees row 0 so the second finishes; otherwise the
        // exception comes back from second.
        statement.executeUpdate("UPDATE ERRORCODES SET Z = 11 WHERE Y = 1");
      }
      catch (SQLException e) {
        deadlock = e;
        first.getConnection().rollback();
      }
      if (deadlock == null) {
        deadlock = second.get();
      }
      assertEquals(Errors.DEADLOCKED, vendor.getErrorCode(Operations.ANY, deadlock));
      assertTrue(vendor.isDeadlocked(deadlock));
    }
    finally {
      // Undoes any open transaction and restores autocommit before the table is dropped.
      first.getConnection().rollback();
      first.getConnection().setAutoCommit(true);
      statement.executeUpdate("DROP TABLE IF EXISTS ERRORCODES");
      first.close();
    }
  }

  private static SQLException fails(Statement statement, String sql)
  {
    return assertThrows(SQLException.class, () -> statement.executeUpdate(sql));
  }

  private static void run(File config, String tool) throws Exception
  {
    assertEquals(0, start(config, tool).waitFor(), tool + ": see target/" + tool + ".log");
  }

  private static Process start(File config, String tool) throws Exception
  {
    // Runs the tool's main class in a fresh JVM with the same class path, passing the
    // configuration file as a system property. Output goes to target/<tool>.log.
    return new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", System.getProperty("java.class.path"), "-Dcom.lansadex.configFile=" + new File(config, "content.properties"),
        DbToolsTest.class.getPackage().getName() + "." + tool)
        .redirectErrorStream(true).redirectOutput(new File("target/" + tool + ".log")).start();
  }

  private static String output(DbTask task) throws Exception
  {
    // Polls every 50 ms; a task with errors fails the test and shows its output.
    task.start();
    while (!task.isDone()) {
      Thread.sleep(50);
    }
    assertFalse(task.hasErrors(), task.getOutput());
    return task.getOutput();
  }
}
