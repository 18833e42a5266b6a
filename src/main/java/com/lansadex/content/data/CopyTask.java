/*
 * Copies items into a folder as a background task. execute turns the items into unique-id strings,
 * looks the folder up again through its site, calls copyItems and then runs auto preview. Any
 * Throwable is stored under the object's lock for getException. main starts the content system as
 * administrator and copies up to three root items into the first root folder.
 */
package com.lansadex.content.data;

import com.lansadex.content.ContentSystem;
import com.lansadex.content.UserContext;
import com.lansadex.content.data.util.DataAccessHelper;
import com.lansadex.content.util.task.ContentTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
  * An asynchronous content copy operation.
*/
public class CopyTask extends ContentTask
{
  //============ CONSTRUCTORS ============

  /**
    * Constructs a new copy task that will copy the given items to the given folder.
  */
  public CopyTask (Collection items, Folder container)
  {
    // The list copy keeps later changes to the caller's collection from altering what gets copied.
    this.items = new ArrayList(items);
    this.folder = container;
  }

  //============ PUBLIC METHODS ============

  /**
    * Returns any exception encountered during the copy operation, or null if none.
  */
  public synchronized Throwable getException ()
  {
    return exception;
  }

  //============ TASK IMPLEMENTATION ============

  protected void execute()
  {
    try
    {
      List ids = new ArrayList(items.size());

      for (Iterator i = items.iterator(); i.hasNext(); )
      {
        // Each item must implement Unique; otherwise a ClassCastException is recorded and
        // copyItems is never reached.
        ids.add(((Unique)i.next()).getUniqueId().uniqueString());
      }

      Site site = folder.getSite();
      // The copy goes to the instance fetched from the site by unique id, not to the folder passed
      // in.
      Folder container = (Folder) site.getUniqueObject(folder.getUniqueId());
      container.copyItems(ids);

      DataAccessHelper.doAutoPreview(container);
    }
    catch (Throwable x)
    {
      // Writing under the same lock as getException lets the polling thread see the stored value.
      synchronized (this)
      {
        exception = x;
      }
    }
  }

  //============ PRIVATE DATA MEMBERS ============

  private final Collection items;
  private final Folder folder;
  private Throwable exception = null;

  //============ MAIN METHOD ============

  public static void main (String[] args) throws Exception
  {
    // Initialize the content api...
    UserContext ctx = new UserContext();
    ctx.put("Locale", new Locale("en", "us"));
    ContentSystem.setInstance(ctx);
    ContentSystem.startup();

    // Open up the first top level folder and the first three top level items...
    DataAccessHelper dah = new DataAccessHelper();
    dah.getApi().setCurrentUser(dah.getSite().getAccountToolbox().getAdministrator());
    Folder root = dah.getRootFolder();
    Folder container = null;
    List items = new ArrayList();

    // The first Folder becomes the target; every other entry, including later folders, fills the
    // item list up to three, and the loop stops once both are found.
    for (Iterator i = root.getContents(); i.hasNext(); )
    {
      Object item = i.next();

      if (container == null && item instanceof Folder)
      {
        container = (Folder)item;
      }
      else if (items.size() < 3)
      {
        items.add(item);
      }

      if (container != null && items.size() == 3)
      {
        break;
      }
    }

    LOG.info("Copying " + items.size() + " item(s) to \"" + container.getName() + "\"...");

    for (Iterator i = items.iterator(); i.hasNext(); )
    {
      LOG.info(((Nameable)i.next()).getName());
    }

    // Copy the items to the container...
    CopyTask task = new CopyTask(items, container);

    task.start();

    // Polls every 100 ms until the task is done, with no timeout.
    while (! task.isDone())
    {
      Thread.sleep(100L);
    }

    LOG.info("Copied " + items.size() + " item(s) to \"" + container.getName() + "\", exception");

    if (task.getException() == null)
    {
      LOG.info("=null");
    }
    else
    {
      LOG.info(":");
      LOG.info(task.getException());
    }
  }

  //============ LOGGING ============
  private static final Log LOG = LogFactory.getLog(CopyTask.copyTaskClass == null ? (CopyTask.copyTaskClass = classForName("com.lansadex.content.data.CopyTask")) : CopyTask.copyTaskClass);
  /**
   * Caches the Class used for the logger so the name lookup runs once.
   */
  static Class copyTaskClass;

  static Class classForName(String className)
  {
    try
    {
      return Class.forName( className);
    }
    catch (ClassNotFoundException e)
    {
      // A missing class is rethrown as NoClassDefFoundError carrying the original message.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
