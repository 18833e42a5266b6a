package com.lansadex.content.rdbms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lansadex.content.ContentSystem;
import com.lansadex.content.TestSystem;
import com.lansadex.content.data.ActiveVersion;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.FilePropertyValue;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.util.DataAccessHelper;
import com.lansadex.content.rdbms.files.FileStore;
import com.lansadex.content.rdbms.files.FileSystemPaths;
import com.lansadex.content.rdbms.files.Files;
import com.lansadex.content.rdbms.impl.RdbmsContext;
import com.lansadex.content.rdbms.impl.RdbmsServer;
import com.lansadex.content.rdbms.util.DbReloadFiles;
import com.lansadex.content.rdbms.util.DbSynchronizeDocuments;
import com.lansadex.content.rdbms.util.DbUtil;
import com.lansadex.util.ByteArraySource;

/** Rdbms.main, Files.main, DbReloadFiles, FileSystemPaths and DbSynchronizeDocuments. */
class RdbmsToolsTest
{
  /**
   * The schema must exist before any test reaches the database.
   */
  @BeforeAll
  static void database() throws Exception
  {
    TestSystem.configure();
    DbUtil.createSchema();
  }

  @Test
  void rdbmsChecksTheSchemaAndAnswersWithTheDatabaseSignature() throws Exception
  {
    Rdbms.getRdbmsApi();
    assertEquals(RdbmsSchemaStatus.Version.LATEST, Rdbms.getSchemaStatus().currentVersion);

    // The server's port comes from the PCSSYSTEM row, not from the test's configuration.
    int port;
    try (Connection connection = RdbmsContext.content().getConnectionContext().connect();
         ResultSet server = connection.createStatement().executeQuery("SELECT SERVERPORT FROM PCSSYSTEM")) {
      server.next();
      port = server.getInt(1);
    }
    try (Socket socket = new Socket("localhost", port); InputStream in = socket.getInputStream()) {
      // readAllBytes returns only once the server closes the socket, so this checks that the
      // server sends its signature and then hangs up.
      String signature = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      assertEquals("com.lansadex.content.rdbms.database.127.0.0.1.9092.content", signature);
    }
    Rdbms.flush();
  }

  /** The file-system store's first paths are those the seed row gives. */
  @Test
  void filesKeepTheirPathsUnderTheHomeAndTheirContentsInTheDatabase() throws Exception
  {
    assertEquals(new File(TestSystem.DATA, "Files/Active").getAbsolutePath() + File.separator, Files.getActivePath());
    FileStore[] stores = Files.getInstance().getAllStores();
    assertEquals(1, stores.length);
    assertEquals("database", stores[0].getActiveLocation());
    assertTrue(new DbReloadFiles().execute());
    // With nothing stored in the file-system store yet, the active and archived stores both start
    // at the same first path.
    assertEquals("fs:D00/F00", new FileSystemPaths().nextActivePath());
    assertEquals("fs:D00/F00", new FileSystemPaths().nextArchivedPath());
  }

  /**
   * Active and archived files reloaded into the file-system store; the server starts just before the stores are signed,
   * as the program starts, on unsigned stores 40 times over, as on fresh copies of the database.
   */
  @Test
  void filesReloadIntoTheFileSystemStoreAsTheServerStarts() throws Exception
  {
    Site site = TestSystem.site();
    site.setCurrentUser(site.getAccountToolbox().getAdministrator());
    DataAccessHelper helper = new DataAccessHelper(site);
    ContentItem item = helper.makeFileItem("notes.txt", helper.makeFolder("files"), new ByteArraySource("first".getBytes()));
    ActiveVersion active = (ActiveVersion)item.getVersion();
    active.checkout(true);
    // Checked in as version 1; the read below fetches this content as version "1".
    active.checkin("first");
    item.edit();
    item.setPropertyValue(0, helper.makeFileProperty("notes.txt", new ByteArraySource("second".getBytes())));
    item.save();
    item.cancel();
    active.checkin("second");
    // Each row holds a property suffix, the value used here, and the value restored in finally.
    String[][] settings = { { "file-system.enabled", "true", "false" }, { "active.location", "file-system", "database" },
        { "archived.location", "file-system", "database" } };
    for (String[] setting : settings) {
      ContentSystem.setProperty("com.lansadex.content.rdbms.files." + setting[0], setting[1]);
    }
    try {
      // Each round deletes both files.xml and clears both signatures, so the stores look unsigned,
      // as on a fresh copy of the database. The server restarts before Files.getInstance, which is
      // the order the program starts in.
      for (int run = 0; run < 40; run++) {
        new File(TestSystem.DATA, "Files/Active/files.xml").delete();
        new File(TestSystem.DATA, "Files/Archived/files.xml").delete();
        try (Connection connection = RdbmsContext.content().getConnectionContext().connect()) {
          connection.createStatement().executeUpdate("UPDATE PCSSYSTEM SET ACTIVEFILESSIGNATURE = NULL, ARCHIVEDFILESSIGNATURE = NULL");
        }
        Files.getInstance().reset();
        RdbmsServer.stop();
        RdbmsServer.start(RdbmsContext.content());
        Files.getInstance();
      }
      // After the 40 rounds, a reload still succeeds and both versions keep their own contents.
      assertTrue(new DbReloadFiles().execute());
      ContentItem read = (ContentItem)site.getUniqueObject(item.getUniqueId());
      ContentItem first = (ContentItem)read.getVersion().getVersion(site.makeVersionNumber("1")).getContent();
      assertEquals("first", new String(((FilePropertyValue)first.getPropertyValue(0)).getContents().readAllBytes()));
      assertEquals("second", new String(((FilePropertyValue)read.getPropertyValue(0)).getContents().readAllBytes()));
    }
    finally {
      for (String[] setting : settings) {
        ContentSystem.setProperty("com.lansadex.content.rdbms.files." + setting[0], setting[2]);
      }
      // Reset so that later tests build their stores from the restored properties.
      Files.getInstance().reset();
    }
  }

  @Test
  void synchronizingDropsDocumentsTheDatabaseDoesNotKnow() throws Exception
  {
    String enabled = "com.lansadex.content.rdbms.files.document-repository.enabled";
    ContentSystem.setProperty(enabled, "true");
    Files.getInstance().reset();
    try {
      File orphan = new File(TestSystem.DATA, "dr/active/orphan");
      orphan.getParentFile().mkdirs();
      orphan.createNewFile();
      orphan.setLastModified(System.currentTimeMillis() - 60_000);
      assertTrue(new DbSynchronizeDocuments().execute());
      assertFalse(orphan.exists());
    }
    finally {
      ContentSystem.setProperty(enabled, "false");
      // Reset so that later tests go back to a store without the document repository.
      Files.getInstance().reset();
    }
  }
}
