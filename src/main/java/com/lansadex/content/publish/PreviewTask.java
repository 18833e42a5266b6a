package com.lansadex.content.publish;

import com.lansadex.content.ContentSystem;
import com.lansadex.content.UserContext;
import com.lansadex.content.data.Family;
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
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A cancellable task for generating previews of several items.
 * <br>
 * To customize the preview for each result, you can specify a custom
 * PublisherHeaderFooter object by calling {@link #setHeaderFooter(PublisherHeaderFooter)}.
 */
public class PreviewTask extends ContentTask
{
    /**
     * Data object for specifying the outcome of the generation of a single
     * item.
     */
    public static class Result
    {
        public Object item;
        public URL url = null;
        public Throwable exception = null;
        
        public Result(Object item, URL url, Throwable exception)
        {
            this.item = item;
            this.url = url;
            this.exception = exception;
        }
        
        /**
         * Uses the item's name when it is Nameable; otherwise, or if getName throws, the item
         * itself is printed.
         */
        public String toString() 
        {
            StringWriter buffer = new StringWriter();
            PrintWriter out = new PrintWriter(buffer);
            
            out.print("item="); 
            try
            { out.print("\"" + ((Nameable) item).getName() + "\""); }
            catch (Throwable x)
            { out.print(item); }
            out.print(", ");
            
            out.print("url=" + url); out.print(", ");
            
            if (exception == null)
                out.print("exception=null");
            else
            {
                out.println("exception:");
                // A failure result contains the full stack trace, so the string spans several
                // lines.
                exception.printStackTrace(out);
            }

            out.flush();
            return buffer.toString();
        }
    }
    
    private final Collection/*<Object>*/ items;
    private final Collection/*<Result>*/ results;
    private PublisherHeaderFooter headerFooter = null;
    private Family family = null;
    private PrintStream log = ContentSystem.out;
    private boolean canceled = false;
    
    /** Creates a new task for working on a single item. */
    public PreviewTask(Object item)
    {
        // A single item is wrapped in a list so both constructors share the same copying path.
        this(Collections.singletonList(item));     
    }

    /** Creates a new task for working on a collection of items. */
    public PreviewTask(Collection/*<Object>*/ items)
    {
        // The items are copied, so later changes to the caller's collection do not affect the
        // running task.
        this.items = new ArrayList(items);
        this.results = new ArrayList(items.size());
    }

    /**
     * Sets the HeaderFooter to use for the generation of all items in this
     * task.
     *
     * @param headerFooter The HeaderFooter all items will use.
     */
    public synchronized void setHeaderFooter(PublisherHeaderFooter headerFooter)
    {
        this.headerFooter = headerFooter;
    }

    /**
     * Sets the Family that is passed to the publisher when generating the
     * previews.
     * 
     * @param family The Family to use for the items.
     */
    public synchronized void setFamily(Family family)
    {
        this.family = family;
    }
    
    /**
     * Sets the output stream to write additional information to. By default
     * ContentSystem.out is used.
     *
     * @param log The non-null PrintStream messages may be written to.
     */
    public synchronized void setLog(PrintStream log)
    {
        if (log == null) throw new NullPointerException();
        this.log = log;
    }
    
    /** Cancels this task as soon as possible. */
    public synchronized void cancel()
    {
        this.canceled = true;
    }

    public synchronized boolean isCanceled()
    {
        return canceled;
    }

    
    public synchronized /*Result*/ Collection getResults()
    {
        // A copy is returned, so callers can iterate while execute keeps adding results.
        return new ArrayList(results);
    }
    
    /**
     * Previews each item in turn and records a result for it, stopping
     * early once the task has been canceled.
     */
    protected void execute()
    {
        // Every item gets a Result, including a failure, and its Throwable is kept instead of
        // ending the loop.
        Publisher publisher = ContentSystem.getPublisher();
        for (Iterator i = items.iterator(); i.hasNext(); )
        {
            Object item = i.next();
            Result result = null;
            try
            {
                // The item is looked up again on its site by unique id, so the object previewed is
                // the one the site returns, not the caller's instance; items that are not
                // Siteable, Unique and Publishable end up as failed results.
                Site site = ((Siteable) item).getSite();
                Unique.Id id = ((Unique) item).getUniqueId();
                Publishable publishable = (Publishable) site.getUniqueObject(id);
                // The header/footer, family and log are read without the lock, so a setter called
                // during the run may or may not affect later items.
                URL url = publisher.preview(publishable, log, headerFooter, family);
                result = new Result(item, url, null);
            }
            catch (Throwable z)
            {
                result = new Result(item, null, z);
            }
            
            // The result is added under the lock shared with getResults; cancellation is checked
            // only after an item finishes, so a preview already in progress always completes and
            // is recorded.
            synchronized (this)
            {
                results.add(result);
                if (isCanceled()) break;
            }
        }
    }

    public static void main(String[] args) throws Exception
    {
        final int COUNT = 3;
        
        UserContext context = new UserContext();
        context.put("Locale", new Locale("en", "us"));
        ContentSystem.setInstance(context);
        ContentSystem.startup();
        
        DataAccessHelper helper = new DataAccessHelper();
        helper.getApi().setCurrentUser(
            helper.getSite().getAccountToolbox().getAdministrator());
        Folder folder = helper.getRootFolder();
        
        List items = new ArrayList();
        for (Iterator i = folder.getContents(); i.hasNext(); )
        {
            Object item = i.next();
            if (!(item instanceof Publishable)) continue;
            items.add(item);
            // Up to COUNT publishable items are taken from the root folder.
            if (items.size() == COUNT) break;
        }
        LOG.info("Previewing " + items.size() + " item(s)...");
        for (Iterator i = items.iterator(); i.hasNext(); )
        {
            LOG.info(((Nameable) i.next()).getName());
        }

        final PreviewTask task = new PreviewTask(items);
        task.start();
        
        // Polls every 100 ms until the task thread is done, then prints each result.
        while (!task.isDone())
            Thread.sleep(100);
        
        Collection/*<Result>*/ results = task.getResults();
        LOG.info("Previewd " + results.size() + " item(s)...");
        for (Iterator i = results.iterator(); i.hasNext(); )
        {
            LOG.info(i.next());
        }
    }
    
    private static final Log LOG = LogFactory.getLog(PreviewTask.class);
}
