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

/**
 * <code>ExpireTask</code> expires the items specified at construction
 * in a separate, cancelable thread.
 */
public class ExpireTask extends ContentTask
{

    private static final Log LOG = LogFactory.getLog(ExpireTask.class);

    /**
     * Private copy taken at construction so later changes to the caller's collection do not affect
     * the run.
     */
    private final Collection items;
    /**
     * Guarded by this; written by the worker thread and read via getResults from other threads.
     */
    private final Collection results;
    /**
     * Defaults to ContentSystem.out; setLog rejects null so this field is never null.
     */
    private       PrintStream log = ContentSystem.out;
    private       boolean  canceled  = false;

    /**
     * Contains the result of the expiration of an instance
     * of receiver's <code>items</code>.
     */
    public static class Result
    {
        public Object     item;  // the item for which expire was attempted
        public Throwable  exception = null;

      /**
        * Constructs a <code>Result</code> which associates
        * <var>item</var> with <var>exception</var> (<code>null</code>
        * if expired was successful).
        *
        * @param item the item for which expire was attempted
        * @param exception null if expired was successful
        */
        public Result(Object item, Throwable exception)
        {
            this.item = item;
            this.exception = exception;
        }

      /**
        * Returns a string representation of the result
        */
        public String toString()
        {
            StringWriter    writer = new StringWriter();
            PrintWriter     printer = new PrintWriter(writer);
            printer.print("item=");
            try
            {
                // Falls back to the item's own string form when it is not Nameable or getName
                // throws.
                printer.print("\"" + ((Nameable)item).getName() + "\"");
            }
            catch (Throwable x)
            {
                printer.print(item);
            }
            printer.print(", ");

            if (exception == null)
                printer.print("exception=null");
            else
            {
                printer.println("exception:");
                exception.printStackTrace(printer);
            }
            printer.flush();
            return writer.toString();
        }
    }

  public ExpireTask(Object item){
    // Convenience form that expires exactly one item.
    this(Collections.singletonList(item));
  }

  /**
    * Constructs an <code>ExpireTask</code> that, when started,
    * expires a copy of <var>items</var>.
    *
    */
  public ExpireTask(Collection items)
  {
    this.items = new ArrayList(items);
    // Sized to the item count since at most one Result is added per item.
    results = new ArrayList(items.size());
  }
    /**
     * Sets the optional <code>PrintStream</code> to which
     * expiration activity should be logged.
     * @param log  the log
     */
    public synchronized void setLog(PrintStream log)
    {
        // Null is refused early rather than failing later inside the publisher.
        if (log == null) throw new NullPointerException();
        this.log = log;
    }

  /**
    * Requests cancellation of this task.  The task will finish
    * with the item currently being expired, if any.
    */
    public synchronized void cancel() {
        canceled = true;
    }

  /**
    * Evaluates true if this task has been cancelled.
    */
    public synchronized boolean isCanceled() {
        return canceled;
    }

  /**
    * Returns results accumulated to date.  A copy of the
    * internal collection is returned.  Each entry in the
    * collection is a <code>Result</code> for one item
    * expired.
    */
    public synchronized Collection getResults() {
        // A copy is returned so callers can iterate while the task keeps adding results.
        return new ArrayList(results);
    }

  /**
    * Expires each item specified at construction.  Any errors are reported
    * via <code>getResults()</code>, each <code>Result</code> being the
    * return object from expiring one item specified at construction.
    */
    protected void execute() {
        final Publisher publisher = ContentSystem.getPublisher();
        for (Iterator i = items.iterator(); i.hasNext(); )
        {
            Object item = i.next();
            // expire an item, catching all Throwables, and collecting the result
            Result result;
            try {
                // The item is looked up again by its unique id in its site, and the fresh object
                // is what gets expired.
                Site site = ((Siteable)item).getSite();
                Unique.Id id = ((Unique)item).getUniqueId();
                Publishable publishable = (Publishable)site.getUniqueObject(id);
                publisher.expire(publishable, log);
                result = new Result(item, null);
            } catch (Throwable x) {
                result = new Result(item, x);
            }

            // store the result, checking if cancelled
            synchronized (this)
            {
                // The result is stored before checking the cancel flag, so the item already
                // processed is always reported.
                results.add(result);
                // Cancellation is checked only between items; the current item is never
                // interrupted.
                if (canceled) break;
            }
        }
    }


  //---------------------------------------------------------------------------
  // test
  //---------------------------------------------------------------------------

    public static void main(String[] args) throws Exception
    {
        // Test driver expires at most this many publishable items from the root folder.
        int count = 3;

        // setup environment
        UserContext context = new UserContext();
        context.put("Locale", new Locale("en", "us"));
        ContentSystem.setInstance(context);
        ContentSystem.startup();

        // setup data access
        DataAccessHelper helper = new DataAccessHelper();
        helper.getApi().setCurrentUser(helper.getSite().getAccountToolbox().getAdministrator());

        // get some items from the root folder of the root site
        Folder folder = helper.getRootFolder();
        List items = new ArrayList();
        for (Iterator i = folder.getContents(); i.hasNext(); )
        {
            Object item = i.next();
            if (!(item instanceof Publishable)) continue;
            items.add(item);
            // Stops once the limit is reached; fewer items are used if the folder holds fewer.
            if (items.size() == count) break;
        }

        // list the items
        LOG.info("Expiring " + items.size() + " item(s)...");
        for (Iterator i = items.iterator(); i.hasNext(); )
            LOG.info(((Nameable)i.next()).getName());

        // expire the items
        ExpireTask task = new ExpireTask(items);
        task.start();
        // Polls every 100 ms until the task finishes.
        while(!task.isDone())
            Thread.sleep(100);

        Collection results = task.getResults();
        LOG.info("Expired " + results.size() + " item(s)...");
        for (Iterator i = results.iterator(); i.hasNext(); )
            LOG.info(i.next());

    }
 }
