/*
 * Runs as a content task that walks a fixed list of content items. For each one it asks the item's
 * site workflow toolbox for its workflow item, including deleted ones, and records a Result
 * holding either no exception or the Throwable raised. The item list is copied at construction.
 * The results and the cancel flag are shared with other threads and guarded by the task's own
 * monitor. A caller starts the task, polls until it is done, then reads a snapshot of the results,
 * as main does for root-folder items whose names start with "UPDATEWF".
 */
package com.lansadex.content.data;

import com.lansadex.content.ContentSystem;
import com.lansadex.content.UserContext;
import com.lansadex.content.data.util.DataAccessHelper;
import com.lansadex.content.util.task.ContentTask;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <code>WorkflowUpdateTask</code> is a <code>ContentTask</code> that
 * updates the workflow item for a set of <code>ContentItem</code>s.
 */
public class WorkflowUpdateTask extends ContentTask {

    private static final Log log = LogFactory.getLog(WorkflowUpdateTask.class);

    /**
     * Owned by the task and never changed after construction, so doTask can iterate it without
     * locking.
     */
    private final Collection items;
    /**
     * Filled in item order by doTask; read only through getResults, under the same lock.
     */
    private final Collection results;
    private boolean canceled = false;

    public WorkflowUpdateTask(final ContentItem item) {
        super();
        items = new ArrayList();
        items.add(item);
        // Presized to 1, since one result per item is the most the loop adds.
        results = new ArrayList(items.size());
    }

    public WorkflowUpdateTask(final Collection items) {
        super();
        // Copies the caller's collection so later changes to it do not affect the run; the results
        // list is presized to the item count.
        this.items = new ArrayList(items);
        results = new ArrayList(items.size());
    }

    /**
     * Only sets a flag. The running loop checks it after recording each result, so the current
     * item still finishes and is reported, and the remaining items are skipped.
     */
    public synchronized void cancel() {
        canceled = true;
    }

    public synchronized boolean isCanceled() {
        return canceled;
    }

    /**
     * Returns a copy taken under the lock, so a caller can iterate it while doTask keeps adding
     * results.
     */
    public synchronized Collection getResults() {
        return new ArrayList(results);
    }

    protected void execute() {
        doTask();
    }

    /**
     * Runs on the calling thread. Any failure, including a ClassCastException for an item that is
     * not Siteable or not a ContentItem, is caught per item, logged and stored, so one bad item
     * does not stop the rest.
     */
    public void doTask() {
        for (final Iterator i = items.iterator(); i.hasNext(); ) {
            final Object item = i.next();

            Result result;
            try {
                final Site site = ((Siteable)item).getSite();
                final WorkflowToolbox wtb = site.getWorkflowToolbox();
                // Fetching the workflow item, including deleted ones, updates it
                wtb.getWorkflowItem((ContentItem)item, true);
                result = new Result(item, null);
            } catch (final Throwable t) {
                result = new Result(item, t);
                log.warn("The workflow item could not be updated", t);
            }
            // Appending and checking the flag under one lock means a cancel that arrives during an
            // item still leaves that item's result recorded. For example, with three items and
            // cancel during the first, results end with one entry.
            synchronized (this) {
                results.add(result);
                if (canceled) {
                    break;
                }
            }
        }
    }

    /**
     * Command-line driver. It starts the content system with an en-US locale in the user context
     * and acts as the site administrator before reading the root folder.
     */
    public static void main(final String args[]) throws Exception {
        // Initialize the content system
        final UserContext userContext = new UserContext();
        userContext.put("Locale", new Locale("en", "us"));
        ContentSystem.setInstance(userContext);
        ContentSystem.startup();

        // Look for items starting with "UPDATEWF" in the root folder
        final DataAccessHelper dah = new DataAccessHelper();
        final AccountUser admin = dah.getSite().getAccountToolbox().getAdministrator();
        dah.getApi().setCurrentUser(admin);

        final Folder rootFolder = dah.getRootFolder();
        final List workflowItems = new ArrayList();
        // Casts every root-folder entry to Nameable and keeps those whose name begins with
        // "UPDATEWF".
        for (Iterator i = rootFolder.getContents(); i.hasNext(); ) {
            final Object item = i.next();
            if (((Nameable)item).getName().startsWith("UPDATEWF")) {
                workflowItems.add(item);
            }
        }

        log.info(new StringBuffer("Updating ").
                append(workflowItems.size()).
                append(" item(s)...").toString());
        for (final Iterator i = workflowItems.iterator(); i.hasNext(); ) {
            final Object item = i.next();
            log.info(((Nameable)item).getName());
        }
        final WorkflowUpdateTask task = new WorkflowUpdateTask(workflowItems);
        task.start();
        // Polls every 100 ms until the task reports done, then logs each result through
        // Result.toString.
        while (!task.isDone()) {
            Thread.sleep(100);
        }
        final Collection results = task.getResults();
        log.info(new StringBuffer("Updated ").
                append(results.size()).
                append(" item(s)...").toString());
        for (final Iterator i = results.iterator(); i.hasNext(); ) {
            log.info(i.next());
        }
    }

    /**
     * Pairs one processed item with the Throwable it raised; exception is null on success.
     */
    public static class Result {
        public Object item;
        public Throwable exception = null;
        public Result(final Object item, final Throwable exception) {
            this.item = item;
            this.exception = exception;
        }
        /**
         * Builds a one-line summary on success, such as item="UPDATEWF1", exception=null. On
         * failure it adds "exception:" and the full stack trace.
         */
        public String toString() {
            final java.io.StringWriter sw = new java.io.StringWriter();
            final java.io.PrintWriter pw = new java.io.PrintWriter(sw);
            pw.print("item=");
            try {
                pw.print(new StringBuffer("\"")
                        .append(((Nameable)item).getName())
                        .append("\"")
                        .toString());
            } catch (final Throwable t) {
                // If the name cannot be read, for instance because the item is not Nameable, it
                // falls back to the item's own string form, or "null".
                pw.print(item);
            }
            pw.print(", ");
            if (exception == null) {
                pw.print("exception=null");
            } else {
                pw.println("exception:");
                exception.printStackTrace(pw);
            }
            pw.flush();
            return sw.toString();
        }
    }
}
