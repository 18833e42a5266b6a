package com.lansadex.content.util.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import com.lansadex.content.TestSystem;

class FileTransferAgentTest
{
  @Test
  void fileTargets() throws Exception
  {
    // This works under the build folder, and only absolute paths give a usable file URL.
    File root = new File("target/transfer-test/files").getAbsoluteFile();
    // The %20 in the URL has to become a space in the file path, as the written file's name below
    // shows.
    URL page = new URL(root.toURI() + "/a/b%20c/page.html");
    // The text must be written as UTF-8, so é ends up as two bytes.
    FileTransferAgent.transfer(new StringReader("caf\u00e9"), page);
    File written = new File(root, "a/b c/page.html");
    assertEquals("caf\u00e9", new String(Files.readAllBytes(written.toPath()), StandardCharsets.UTF_8));
    assertTrue(FileTransferAgent.exists(page));
    assertTrue(FileTransferAgent.remove(page));
    assertFalse(FileTransferAgent.exists(page));
    // Removing a target that is gone returns false rather than throwing.
    assertFalse(FileTransferAgent.remove(page));

    // A plain file where a folder is needed makes the transfer fail with IOException.
    Files.write(new File(root, "plain").toPath(), new byte[0]);
    assertThrows(IOException.class, () -> FileTransferAgent.transfer(new StringReader("x"), new URL(root.toURI() + "/plain/page.html")));
    // An http target must also end in IOException.
    assertThrows(IOException.class, () -> FileTransferAgent.transfer(new StringReader("x"), new URL("http://127.0.0.1/page.html")));
  }

  @Test
  void ftpTargets() throws Exception
  {
    TestSystem.configure();
    File home = new File("target/transfer-test/ftp").getAbsoluteFile();
    TestFtpServer server = new TestFtpServer(home);
    try {
      URL image = new URL(server.url() + "/site/img/logo.gif");
      // The FTP user is set statically, so this lock on FileTransferAgent.class keeps the whole
      // sequence together against any code that locks the same class.
      synchronized (FileTransferAgent.class) {
        FileTransferAgent.setFtpUser(TestFtpServer.USER, TestFtpServer.PASSWORD);
        // The bytes 0, CR, LF and 255 would be altered by a text-mode FTP transfer, so the size
        // staying 4 proves a binary transfer.
        FileTransferAgent.transfer(new ByteArrayInputStream(new byte[] { 0, 13, 10, (byte) 255 }), image);
        assertEquals(4, new File(home, "site/img/logo.gif").length());
        assertTrue(FileTransferAgent.exists(image));
        assertTrue(FileTransferAgent.remove(image));
        assertFalse(FileTransferAgent.exists(image));
        assertFalse(FileTransferAgent.remove(image));

        FileTransferAgent.setFtpUser(TestFtpServer.USER, "wrong");
        // A wrong password must come back as an IOException whose message mentions login.
        IOException e = assertThrows(IOException.class, () -> FileTransferAgent.transfer(new StringReader("x"), image));
        assertTrue(e.getMessage().contains("login"), e.getMessage());
      }
    } finally {
      // The server is stopped in finally so its port and thread are freed even when an assertion
      // fails.
      server.stop();
    }
  }
}
