/*
 * Runs a publish, preview, expire and unexpire cycle against a file-system target and an FTP
 * target, once with LegacyPublisher and once with MtPublisher, using the helpers of Publishing for
 * the site, folders, types, pages and runs. Each cycle makes its own folder with a subfolder, puts
 * a target on it and checks the files under the target root. usePublisher switches the publisher
 * that ContentSystem uses for all later calls, so each test sets it first and close() puts
 * LegacyPublisher back. The FTP server serves ftpRoot, so files sent to ftp.url() plus a path are
 * read back from the same path below ftpRoot.
 */
package com.lansadex.content.publish;

import static com.lansadex.content.publish.Publishing.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lansadex.content.ContentSystem;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.ContentType;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.Template;
import com.lansadex.content.publish.mt.MtPublisher;
import com.lansadex.content.util.file.TestFtpServer;

/**
 * Publish, preview, expire and unexpire items and folders through the tasks and
 * the configured publisher, to a file-system target and to an FTP target.
 */
class PublishJobTest
{
  private static Site site;
  private static TestFtpServer ftp;
  /**
   * Cleaned when the class loads, so files left by an earlier run cannot satisfy the checks.
   */
  private static File ftpRoot = clean(new File("target/publish-test/ftp").getAbsoluteFile());

  @BeforeAll
  static void open() throws Exception
  {
    site = site();
    ftp = new TestFtpServer(ftpRoot);
  }

  @AfterAll
  static void close()
  {
    ftp.stop();
    // Later test classes get LegacyPublisher back, whichever publisher the last test here set.
    usePublisher(LegacyPublisher.class);
  }

  @Test
  void legacyPublisher() throws Exception
  {
    usePublisher(LegacyPublisher.class);
    File files = clean(new File("target/publish-test/legacy").getAbsoluteFile());
    // The base URI gets a trailing slash added; the target paths site/ and preview/ then sit
    // directly under the root.
    cycle("legacy files", files.toURI() + "/", files, true);
    cycle("legacy ftp", ftp.url() + "/legacy/", new File(ftpRoot, "legacy"), true);
  }

  @Test
  void mtPublisher() throws Exception
  {
    usePublisher(MtPublisher.class);
    File files = clean(new File("target/publish-test/mt").getAbsoluteFile());
    cycle("mt files", files.toURI() + "/", files, false);
    cycle("mt ftp", ftp.url() + "/mt/", new File(ftpRoot, "mt"), false);
  }

  /** MtPublisher reports a requested item it could not publish, here for want of a target. */
  @Test
  void mtPublisherReportsAFailedItem() throws Exception
  {
    usePublisher(MtPublisher.class);
    Folder folder = folder(site.getRootFolder(), "mt without target");
    // The folder has no target, so the requested page cannot be published and its result carries
    // an exception.
    PublishTask task = new PublishTask(page(folder, pageType(folder, "untargeted page"), "lost", "Lost", null));
    finish(task);
    assertNotNull(((PublishTask.Result)task.getResults().iterator().next()).exception);
  }

  /** A dynamic publish returns the item's own page, also when its template lists a related item. */
  @Test
  void dynamicPublishReturnsTheItemsOwnPage() throws Exception
  {
    usePublisher(LegacyPublisher.class);
    Folder folder = folder(site.getRootFolder(), "dynamic");
    target(folder, clean(new File("target/publish-test/dynamic").getAbsoluteFile()).toURI() + "/");
    ContentType type = pageType(folder, "dynamic page");
    ContentItem shown = page(folder, type, "shown", "Shown", null);
    // The template is looked up by the name that pageType gave it for this type.
    Template template = (Template)folder.getObjectByPath("dynamic page template", Template.class);
    template.edit();
    // A related item added to the template must not change what dynamicPublish returns for shown.
    template.addRelatedItem(page(folder, type, "related", "Related", null));
    template.save();
    template.cancel();
    assertEquals("<html>Shown</html>", ContentSystem.getPublisher().dynamicPublish(shown, ContentSystem.out));
  }

  /**
   * MtPublisher sets out to publish and preview only (its expire and unexpire are not written) and
   * ships a file property only when a template refers to it.
   */
  private void cycle(String name, String base, File root, boolean legacy) throws Exception
  {
    Folder folder = folder(site.getRootFolder(), name);
    Folder sub = folder(folder, "sub");
    target(folder, base);
    ContentType type = pageType(folder, "page " + name);
    ContentItem hello = page(folder, type, "hello", "Hello world", null);
    // Deep in the subfolder carries logo.png, which the legacy publisher writes as
    // images/sub/deep_1.png.
    page(sub, type, "deep", "Deep", "logo.png");
    File page = new File(root, "site/hello.html");

    run(new PublishTask(hello));
    assertEquals("<html>Hello world</html>", read(page));
    PreviewTask preview = new PreviewTask(hello);
    run(preview);
    assertEquals("<html>Hello world</html>", read(new File(root, "preview/hello.html")));
    // The preview URL comes from the target's preview browser location plus the page's file name.
    assertEquals("http://127.0.0.1/preview/hello.html", ((PreviewTask.Result)preview.getResults().iterator().next()).url.toString());
    // published at its page's address, which the preview leaves as it is
    assertEquals("http://127.0.0.1/site/hello.html", String.valueOf(((ContentItem)site.getUniqueObject(hello.getUniqueId())).getLastPublishedUrl()));

    // Publishing the folder also publishes the page in its subfolder.
    run(new PublishTask(folder));
    assertEquals("<html>Deep</html>", read(new File(root, "site/sub/deep.html")));
    // Only the legacy run checks the image file and the expire and unexpire tasks.
    if (legacy) {
      assertTrue(new File(root, "images/sub/deep_1.png").isFile());
      run(new ExpireTask(hello));
      // The checks expect read to give null once the file is gone.
      assertNull(read(page));
      run(new UnexpireTask(hello));
      assertEquals("<html>Hello world</html>", read(page));
      // Expiring the folder removes the page in the subfolder and its image along with hello.
      run(new ExpireTask(folder));
      assertNull(read(page));
      assertNull(read(new File(root, "site/sub/deep.html")));
      assertFalse(new File(root, "images/sub/deep_1.png").exists());
    }
  }
}
