/*
 * Unexpires a batch of items through the system Publisher as a background ContentTask, recording
 * one Result per processed item. Each item is resolved to its Publishable by looking up its unique
 * ID in its own site, and a failure on one item is recorded without stopping the rest. The results
 * list and cancel flag are guarded by the task's monitor, so another thread can cancel or read
 * results while execute runs. main runs the whole sequence: start the system, set the current
 * user, start the task and poll isDone.
 */
package com.lansadex.content.publish;

import com.lansadex.content.ContentSystem;
import com.lansadex.content.UserContext;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Nameable;
import com.lansadex.content.data.Publishable;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.Siteable;
import com.lansadex.content.data.Unique;
import com.lansadex.content.data.util.DataAccessHelper;
import com.lansadex.content.util.task.ContentTask;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UnexpireTask
  extends ContentTask
{
  private static final Log LOG = LogFactory.getLog(UnexpireTask.class);
  /**
   * Copied from the caller's collection, so later changes to that collection do not alter the
   * batch.
   */
  private final Collection items;
  private final Collection results;
  /**
   * Progress stream handed to the publisher; defaults to the system output stream.
   */
  private PrintStream log = ContentSystem.out;
  private boolean canceled = false;
  
  /**
   * Wraps a single item in a one-element list.
   */
  public UnexpireTask(Object item)
  {
    this(Collections.singletonList(item));
  }
  
  public UnexpireTask(Collection items)
  {
    this.items = new ArrayList(items);
    this.results = new ArrayList(items.size());
  }
  
  /**
   * Rejects null so execute always has a stream to pass to unexpire.
   */
  public synchronized void setLog(PrintStream log)
  {
    if (log == null) {
      throw new NullPointerException();
    }
    this.log = log;
  }
  
  /**
   * Takes effect only between items: execute checks the flag after recording each result, so the
   * item in progress still gets its Result.
   */
  public synchronized void cancel()
  {
    this.canceled = true;
  }
  
  public synchronized boolean isCanceled()
  {
    return this.canceled;
  }
  
  /**
   * Returns a copy taken under the lock, so callers can iterate it while execute keeps adding.
   */
  public synchronized Collection getResults()
  {
    return new ArrayList(this.results);
  }
  
  protected void execute()
  {
    Publisher publisher = ContentSystem.getPublisher();
    for (Iterator iterator = this.items.iterator(); iterator.hasNext();) {
      Object item = iterator.next();
      
      Result result = null;
      try
      {
        // Items must implement Siteable and Unique; a ClassCastException, a failed lookup or an
        // unexpire error is caught below and stored in that item's Result.
        Site site = ((Siteable)item).getSite();
        Unique.Id id = ((Unique)item).getUniqueId();
        // The object unexpired is the one the site returns for the item's unique ID, not the given
        // object itself.
        Publishable publishable = (Publishable)site.getUniqueObject(id);
        publisher.unexpire(publishable, this.log);
        
        result = new Result(item, null);
      }
      catch (Throwable exception)
      {
        result = new Result(item, exception);
      }
      // Adding the result and checking the flag share one lock, so getResults sees each recorded
      // item and cancel is honoured right after it.
      synchronized (this)
      {
        this.results.add(result);
        if (this.canceled) {
          break;
        }
      }
    }
  }
  
  /**
   * Pairs a processed item with the error it raised, or null when unexpiring succeeded.
   */
  public static class Result
  {
    public Object item;
    public Throwable exception = null;
    
    public Result(Object item, Throwable exception) {
      this.item = item;
      this.exception = exception;
    }
    
    /**
     * Prints the item's quoted name when it is Nameable; if the cast or getName throws, it prints
     * the item's own string form instead, then the exception or "exception=null".
     */
    public String toString() {
      StringWriter w = new StringWriter();
      PrintWriter out = new PrintWriter(w);
      out.print("item=");
      try {
        out.print(new StringBuffer().append("\"").append(((Nameable)this.item).getName()).append("\"").toString());
      } catch (Throwable x) {
        out.print(this.item);
      }
      out.print(", ");
      if (this.exception == null) {
        out.print("exception=null");
      }
      else {
        out.println("exception:");
        this.exception.printStackTrace(out);
      }
      out.flush();
      return w.toString();
    }
  }
  
  /**
   * Starts the content system with an en-US locale, makes the site administrator the current user
   * and collects up to three Publishable items from the root folder.
   */
  public static void main(String[] args)
    throws Exception
  {
    int count = 3;
    
    UserContext context = new UserContext();
    context.put("Locale", new Locale("en", "us"));
    ContentSystem.setInstance(context);
    ContentSystem.startup();
    
    DataAccessHelper helper = new DataAccessHelper();
    helper.getApi().setCurrentUser(helper.getSite().getAccountToolbox().getAdministrator());
    
    Folder root = helper.getRootFolder();
    List items = new ArrayList();
    for (Iterator iterator = root.getContents(); iterator.hasNext();) {
      Object item = iterator.next();
      if ((item instanceof Publishable)) {
        items.add(item);
        // Stops at three items; a root folder with fewer yields a smaller batch, possibly empty.
        if (items.size() == 3) {
          break;
        }
      }
    }
    LOG.info(new StringBuffer().append("Expiring ").append(items.size()).append(" item(s)...").toString());
    for (Iterator iterator = items.iterator(); iterator.hasNext();) {
      Nameable item = (Nameable)iterator.next();
      LOG.info(item.getName());
    }
    UnexpireTask task = new UnexpireTask(items);
    task.start();
    // Polls every 100 ms until the task reports done, then logs each Result.
    while (!task.isDone()) {
      Thread.sleep(100L);
    }
    Collection results = task.getResults();
    LOG.info(new StringBuffer().append("Unexpired ").append(results.size()).append(" item(s)...").toString());
    for (Iterator iterator = results.iterator(); iterator.hasNext();) {
      Result result = (Result)iterator.next();
      LOG.info(result);
    }
  }
}
