/*
 * Runs one scheduled expiration. It loads the schedule entry and the target item from the Site,
 * builds a display path for logging, stamps the schedule's last operation date, and hands the
 * actual autoExpire call to a thread pool. The worker thread runs under a copy of the calling
 * thread's UserContext and re-reads the item by id, so it acts on the latest revision. Any earlier
 * error for the schedule is cleared at the start, and failures in either stage are recorded
 * through the PublishScheduler as a ScheduleError keyed by scheduleId.
 */
package com.lansadex.content.publish.mbeans.schedule;

import com.lansadex.content.ContentException;
import com.lansadex.content.ContentSystem;
import com.lansadex.content.UserContext;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Folderable;
import com.lansadex.content.data.Publishable;
import com.lansadex.content.data.ScheduleItem;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataLockedException;
import com.lansadex.content.publish.Publisher;
import com.lansadex.dr.util.thread.TaskQueueOverflowException;
import com.lansadex.dr.util.thread.ThreadPool;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class ExpireTask extends Task {

    static Class expireTaskClass;

    /**
     * logger instance
     */
    private static final Log LOG = LogFactory.getLog(expireTaskClass == null ? (expireTaskClass = classForName("com.lansadex.content.publish.mbeans.schedule.ExpireTask")) : expireTaskClass);

    private PublishScheduler publishScheduler;

    ExpireTask(PublishScheduler publishScheduler) {
        this.publishScheduler = publishScheduler;
    }

    /**
     * Method executed when a schedule task expiration is needed.
     */
    public void execute() {
        Publisher publisher;
        Publishable item;
        PrintStream log = ContentSystem.out;
        Date expireDate;
        ScheduleItem schedItem;
        String fullPath;
        // Copy the calling thread's UserContext
        final UserContext context = ContentSystem.cloneInstance();
        publisher = ContentSystem.getPublisher();
        final Site site = Context.getSite();
        final SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, MM/dd/yyyy 'at' hh:mm:ss a");
        schedItem = null;
        item = null;
        fullPath = "";
        try {
            // First remove any existing ScheduleError for this item
            publishScheduler.removeScheduleError(scheduleId);
            // Both objects are looked up by unique id; a DataException here means the schedule
            // data is bad, so the item is logged and skipped without touching the schedule.
            schedItem = (ScheduleItem) site.getUniqueObject(site.makeUniqueId(scheduleId));
            item = (Publishable) site.getUniqueObject(site.makeUniqueId(id));

            name = item.getName();
            // generate item path
            Folderable folderable = (Folderable) item;
            fullPath = folderable.getPath("/");

            // For example, a ContentItem named "story" whose getPath("/") is "/news" gives
            // "/news/story", which becomes "news/story" once the leading slash is stripped; a
            // Folder keeps its own path, and any other type is shown as its name followed by
            // 'Unknown Type'.
            if (item instanceof ContentItem) {

                if (!fullPath.endsWith("/"))
                    fullPath += "/";
                fullPath += name;

            } else if (item instanceof Folder) {
                // folders use their path as is
            } else {
                fullPath = name + " 'Unknown Type'";
            }

            // Strip beginning '/'
            if (fullPath.startsWith("/")) {
                fullPath = fullPath.substring(1);
            }

        } catch (DataException e) {
            LOG.error("Scheduling information for " + displayName + " is invalid, skipping this item.", e);

            return;
        } catch (Exception e) {
            return;
        }

        log.println("Scheduled Expiration: Starting expiration of \"" + fullPath + "\" on " + dateFormat.format(new Date()));

        expireDate = new Date();

        // The property defaults to true and the flag is passed on to autoExpire; these TRACE lines
        // only report which mode is in effect.
        final boolean skipScheduledItems = ContentSystem.getBoolProperty("schedule.skipScheduledItems", true);
        if (!skipScheduledItems) {
            Scheduler.TRACE("Scheduler:  autoExpire() configured to expire ALL items, including scheduled items");

        } else {
            Scheduler.TRACE("Scheduler:  autoExpire() configured to skip scheduled items");
        }
        // The date is formatted here, so the completion message reports the time the expiration
        // started, not the time the worker finished.
        final String formatedDate = dateFormat.format(expireDate);
        final String expirePath = fullPath;
        // Folders go to the lengthy-operation pool and every other item goes to the
        // short-operation pool.
        ThreadPool threadPool = (item instanceof Folder) ? ContentSystem.getLengthyOperationThreadPool() : ContentSystem.getShortOperationThreadPool();
        Runnable expireThread = new Runnable() {

            public void run() {
                try {
                    // Use the copied UserContext in the worker thread
                    ContentSystem.setInstance(context);
                    // Get the last revision of the item from the data api.
                    Publishable publishable = (Publishable) site.getUniqueObject(site.makeUniqueId(id));

                    publisher.autoExpire(publishable, log, skipScheduledItems);

                    String message = "Scheduled Expiration: Completed expiration of \"" + expirePath + "\" at " + formatedDate;

                    log.println(message);
                } catch (ContentException e) {
                    LOG.error("Error expiring \"" + expirePath + "\": " + e.getMessage());
                    // Set a general schedule error
                    handleScheduleError(e);
                } catch (Throwable t) {
                    // Throwables that are not Exceptions, such as Errors, are only logged and
                    // create no ScheduleError.
                    LOG.error("Error expiring \"" + expirePath + "\": " + t.getMessage(), t);
                    if (t instanceof Exception)
                        handleScheduleError((Exception) t);
                }
            }
        };

        try {
            // Set the last operation date of the schedule before
            // the expiration is done.
            schedItem.setLastOperationDate(expireDate);
            // If the pool's queue is full, the TaskQueueOverflowException is recorded as a
            // schedule error, even though the last operation date has already been set.
            threadPool.run(expireThread);

        } catch (ContentException e) {
            LOG.error("Error expiring \"" + fullPath + "\": " + e.getMessage());
            handleScheduleError(e);

        } catch (TaskQueueOverflowException e) {
            LOG.error("Error expiring \"" + fullPath + "\": " + "task queue is full");
            handleScheduleError(e);

        }
    }

    private void handleScheduleError(Exception e) {
        try {
            ScheduleError error = new ScheduleError();
            // Both branches keep the message, but only errors other than DataLockedException also
            // get the general resource key ScheduleErrorFailedToExpireGeneral.
            if (e instanceof DataLockedException) {
                error.exceptionString = e.getMessage();
            } else {
                error.exceptionString = e.getMessage();
                error.stringResourceKey = "ScheduleErrorFailedToExpireGeneral";
            }
            error.itemId = scheduleId;
            Scheduler.TRACE("ExpireTask: Setting up ScheduleError \r\n" + error);
            // Failures while recording the error are logged and swallowed, so they do not
            // propagate out of execute or the worker thread.
            this.publishScheduler.addScheduleError(this.scheduleId, error);
        } catch (Exception err) {
            LOG.error("Error setting up ScheduleError", err);
        }
    }

    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
