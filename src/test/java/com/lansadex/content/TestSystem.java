package com.lansadex.content;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import com.lansadex.content.data.DataAccess;
import com.lansadex.content.data.Site;
import com.lansadex.content.management.MBeanServerStartup;
import com.lansadex.content.rdbms.util.DbUtil;

/**
 * Starts the program for tests the way it runs behind its licence check: the shipped configuration
 * copied to target/test-config with its data folder moved to target/test-data (a fresh H2
 * database), the schema made through DbCreate's path, then the site opened. The licence check
 * itself (Processor.initialize) is never called.
 */
public final class TestSystem
{
  public static final File CONFIG = new File("target/test-config");
  public static final File DATA = new File("target/test-data");

  private static Site site;
  private static boolean started;

  private TestSystem()
  {
  }

  /** The configuration only: content.properties found by the configuration MBean, no database yet. */
  public static synchronized void configure() throws Exception
  {
    // Once the property is set, later calls return at once, so the copy is made once per JVM. A
    // property set from outside also skips it.
    if (System.getProperty("com.lansadex.configFile") != null) {
      return;
    }
    // Clears the data folder first, so each run starts with an empty database.
    deleteTree(DATA);
    CONFIG.mkdirs();
    // Needs settings/config under the working directory. listFiles gives null for a missing
    // folder.
    for (File file : new File("settings/config").listFiles()) {
      if (file.isDirectory()) {
        copyTree(file, new File(CONFIG, file.getName()));
        continue;
      }
      String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
      // Points paths under settings/config to the copy, and "data" values to target/test-data. The
      // lookahead only matches "=data" before "/" or a line end, so "=database" is left. The fixed
      // server port option is removed from the database URL.
      text = text.replace("settings/config/", CONFIG.getPath() + "/").replaceAll("=data(?=/|\\R)", "=" + DATA.getPath())
          .replace("./data/", "./" + DATA.getPath() + "/").replace(">data/", ">" + DATA.getPath() + "/").replace(";AUTO_SERVER_PORT=9092", "");
      Files.write(new File(CONFIG, file.getName()).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
    // Set last, so a failure while copying leaves it unset and the next call copies again.
    System.setProperty("com.lansadex.configFile", new File(CONFIG, "content.properties").getPath());
  }

  /** A fresh database with the schema and its seed rows, and the site over it. */
  public static synchronized Site site() throws Exception
  {
    if (site == null) {
      configure();
      // The configuration must be in place before the schema is made, and the schema before the
      // site is opened.
      DbUtil.createSchema();
      site = DataAccess.getSite();
    }
    return site;
  }

  /**
   * The site with what the program starts after its licence check and the tests use: the default
   * locale, the search server, the publish scheduler and the portal connector, each once; then the
   * system is marked started as startup leaves it, so code that asks for the start
   * (ContentGadgetTools.getSession) finds it done.
   */
  public static synchronized Site started() throws Exception
  {
    site();
    if (!started) {
      // Set before the services start, so a failure in one of them is not retried on a later call.
      started = true;
      ContentSystem.setDefaultLocale();
      ContentSystem.initializeSearchServer();
      MBeanServerStartup.mbeanServerStartup.startPublishMBean();
      MBeanServerStartup.mbeanServerStartup.startPortalMBean();
      // The flag is private, so it is set by reflection. It is static, hence the null target.
      Field initialized = ContentSystem.class.getDeclaredField("systemInitialized");
      initialized.setAccessible(true);
      initialized.setBoolean(null, true);
    }
    return site;
  }

  /** Copies a folder of the configuration as it is (the portlet templates' files under gadget_base). */
  private static void copyTree(File from, File to) throws Exception
  {
    to.mkdirs();
    for (File file : from.listFiles()) {
      if (file.isDirectory()) {
        copyTree(file, new File(to, file.getName()));
      }
      else {
        Files.copy(file.toPath(), new File(to, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  private static void deleteTree(File file)
  {
    File[] children = file.listFiles();
    if (children != null) {
      for (File child : children) {
        deleteTree(child);
      }
    }
    // Children are deleted first because File.delete fails on a folder that is not empty. Failures
    // are ignored, and a missing folder is passed over.
    file.delete();
  }
}
