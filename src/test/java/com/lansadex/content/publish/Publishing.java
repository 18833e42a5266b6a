package com.lansadex.content.publish;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Iterator;

import javax.imageio.ImageIO;

import com.lansadex.content.ContentSystem;
import com.lansadex.content.ImplementationManager;
import com.lansadex.content.TestSystem;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.ContentType;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.ImagePropertyValue;
import com.lansadex.content.data.PublishingTarget;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.StructuredType;
import com.lansadex.content.data.Template;
import com.lansadex.content.util.file.TestFtpServer;
import com.lansadex.content.util.task.ContentTask;
import com.lansadex.util.ByteArraySource;

/**
 * The site as the program runs it after its licence check, with what the start adds for
 * publishing (the user's locale, the search index, the publish scheduler MBean), and the folders,
 * targets, types, templates and items the publishing tests publish.
 */
public final class Publishing
{
  /**
   * One site for every publishing test, made on the first call. It is synchronized so concurrent
   * callers get the same site.
   */
  private static Site site;

  private Publishing()
  {
  }

  public static synchronized Site site() throws Exception
  {
    if (site == null) {
      site = TestSystem.started();
      // site() must run before the other helpers here, which use this field directly.
      site.setCurrentUser(site.getAccountToolbox().getAdministrator());
    }
    return site;
  }

  /** Selects the publisher the configuration names, as ContentSystem.getPublisher() finds it. */
  public static void usePublisher(Class publisher)
  {
    // The key is "SharedImplementationOf/" plus the interface name. Resetting makes the next
    // getPublisher() use the class just named.
    ContentSystem.setProperty("SharedImplementationOf/" + Publisher.class.getName(), publisher.getName());
    ImplementationManager.resetImplementations();
  }

  public static Folder folder(Folder parent, String name) throws Exception
  {
    Folder folder = site.createFolder();
    folder.setContainer(parent);
    folder.setName(name);
    folder.save();
    folder.cancel();
    return folder;
  }

  /** Publishes under base + "site/", images under base + "images/", previews under base + "preview/". */
  public static PublishingTarget target(Folder folder, String base) throws Exception
  {
    PublishingTarget target = site.getPublishingTargetToolbox().createPublishingTarget(folder);
    detail(target.getPublishDetail(), base, "site/");
    detail(target.getPublishImgDetail(), base, "images/");
    detail(target.getPreviewDetail(), base, "preview/");
    // Pages go under "site/" and their images to the separate "images/" target.
    target.getPublishDetail().useSeparateImageTarget(true);
    target.save();
    return target;
  }

  private static void detail(PublishingTarget.Detail detail, String base, String path)
  {
    detail.setTargetLocation(base + path);
    detail.setBrowserLocation("http://127.0.0.1/" + path);
    // Every detail gets the FTP test user, so the same target works for file and FTP bases.
    detail.setUsername(TestFtpServer.USER);
    detail.setPassword(TestFtpServer.PASSWORD);
  }

  /** A type with a short text, "title", and an image, "picture", and its template showing the title. */
  public static ContentType pageType(Folder folder, String name) throws Exception
  {
    ContentType type = site.getContentTypeToolbox().createContentType();
    type.setContainer(folder);
    type.setName(name);
    StructuredType.Property title = type.createProperty(site.getContentTypeToolbox().getTypeByKey("type.text.short"));
    title.setName("title");
    StructuredType.Property picture = type.createProperty(site.getContentTypeToolbox().getTypeByKey("type.image"));
    picture.setName("picture");
    // Title is index 0 and picture is index 1. page() sets the values by these indexes.
    type.setPropertyList(Arrays.asList(title, picture));
    type.save();
    type.cancel();
    Template template = site.getTemplateToolbox().createTemplate();
    template.setContainer(folder);
    template.setName(name + " template");
    // As a complete page with a .html extension, the item "hello" publishes as site/hello.html.
    template.setCompletePage(true);
    template.setExtension(".html");
    template.setText("<html><pcs:value property=\"title\"/></html>");
    template.setType(type);
    template.save();
    template.cancel();
    return type;
  }

  /** An item of a page type; with a picture name, its picture is a small PNG of that name. */
  public static ContentItem page(Folder folder, ContentType type, String name, String title, String picture) throws Exception
  {
    ContentItem item = site.getContentItemToolbox().createContentItem(type);
    item.setContainer(folder);
    item.setName(name);
    item.setPropertyValue(0, title);
    if (picture != null) {
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      // A 4 by 2 RGB image encoded as PNG. The width and height set below match it.
      ImageIO.write(new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB), "png", png);
      ImagePropertyValue value = site.getContentItemToolbox().createImagePropertyValue();
      value.setContents(new ByteArraySource(png.toByteArray()));
      value.setName(picture);
      value.setWidth(4);
      value.setHeight(2);
      item.setPropertyValue(1, value);
    }
    item.save();
    item.cancel();
    return item;
  }

  /** Runs the task and fails on the first item it could not process. */
  public static void run(ContentTask task) throws Exception
  {
    finish(task);
    // Read by reflection, so this works for any task with a public getResults whose results have a
    // public exception field.
    for (Iterator i = ((Iterable)task.getClass().getMethod("getResults").invoke(task)).iterator(); i.hasNext();) {
      Object result = i.next();
      assertNull(result.getClass().getField("exception").get(result), result.toString());
    }
  }

  /** Runs the task and waits until it is done. */
  public static void finish(ContentTask task) throws Exception
  {
    task.start();
    // Waits at most 600 × 50 ms = 30 s, then fails if the task is still running.
    for (int i = 0; i < 600 && !task.isDone(); i++) {
      Thread.sleep(50);
    }
    assertTrue(task.isDone());
  }

  /** The file's text, or null when there is none. */
  public static String read(File file) throws Exception
  {
    // Null when the file is missing or is a directory.
    return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
  }

  /** A fresh folder for a target's files; FTP targets serve it through the server given. */
  public static File clean(File dir)
  {
    // Children are deleted first, since a directory must be empty before it can be deleted.
    deleteTree(dir);
    dir.mkdirs();
    return dir;
  }

  private static void deleteTree(File file)
  {
    File[] children = file.listFiles();
    if (children != null) {
      for (File child : children) {
        deleteTree(child);
      }
    }
    file.delete();
  }
}
