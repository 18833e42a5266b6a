package net.pritadex.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.sql.Connection;

import org.h2.tools.Server;
import org.junit.jupiter.api.Test;

import com.lansadex.content.TestSystem;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.PublishingTarget;
import com.lansadex.content.data.Site;

import net.pritadex.utility.Configuration;

/** UpdatePublishTargets over the SQL Server driver's stand-in and H2's TCP server, on the test database. */
class UpdatePublishTargetsTest
{
  @Test
  void rewritesAFoldersPublishTargetUnlessDebugging() throws Exception
  {
    Site site = TestSystem.site();
    Folder folder = site.createFolder();
    folder.setName("UpdatePublishTargets " + System.nanoTime());
    folder.setContainer(site.getRootFolder());
    folder.save();
    folder.cancel();
    PublishingTarget target = site.getPublishingTargetToolbox().createPublishingTarget(folder);
    target.setTargetValues("old/target", "http://browse", "preview/target", "http://preview", "user", "secret");
    target.save();
    // The folder id is what the tool works on, and it is taken before the database is opened over
    // TCP.
    int folderId = folder.getId();

    // -ifExists stops H2 from creating a new database, so a wrong port or folder fails instead of
    // opening an empty one.
    Server server = Server.createTcpServer("-tcpPort", Configuration.getString("dbport"),
        "-baseDir", new File(TestSystem.DATA, "db").getPath(), "-ifExists").start();
    try (Connection connection = Configuration.getConnection()) {
      // In debug mode the tool only reports the old target.
      assertTrue(print(connection, folderId, "new/target", true).contains("Old publish target: old/target"));
      // Without debug the target is rewritten.
      assertTrue(print(connection, folderId, "new/target", false).contains("Update successful."));
      // This call sees new/target only because the call before it was not debugging, and being in
      // debug mode itself it must leave new/target in place.
      assertTrue(print(connection, folderId, "other/target", true).contains("Old publish target: new/target"));
    }
    finally {
      // The server is stopped in finally so the configured port is free for later tests even on
      // failure.
      server.stop();
    }
    // The folder is read again through the site, so the check sees what the tool stored.
    Folder read = (Folder)site.getUniqueObject(folder.getUniqueId());
    PublishingTarget rewritten = site.getPublishingTargetToolbox().getPublishingTarget(read);
    // Still new/target, because the last call was debugging and wrote nothing.
    assertEquals("new/target", rewritten.getPublishDetail().getTargetLocation());
  }

  private static String print(Connection connection, int folderId, String target, boolean debug)
  {
    // The tool reports on System.out, so the stream is swapped for a buffer and restored in
    // finally even if the tool throws.
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try {
      UpdatePublishTargets.updatePublishTarget(connection, folderId, target, debug);
    }
    finally {
      System.setOut(out);
    }
    return printed.toString();
  }
}
