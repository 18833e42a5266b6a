package com.lansadex.content.publish.mbeans.schedule;

import com.lansadex.content.ContentException;
import com.lansadex.content.ContentSystem;
import com.lansadex.content.UserContext;
import com.lansadex.content.data.Recurrence;
import com.lansadex.content.data.ScheduleItem;
import com.lansadex.content.data.Unique;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.util.cluster.ClusterConfig;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is the top-level class whose process() drives the scheduling
 * engine.  Error handling for scheduling is done here.
 *
 */
class Scheduler implements Runnable
{

    public static final String NOT_SCHEDULED = "Not Scheduled";  


    
    
    static Class schedulerClass;
    /**
     * The class is loaded by name to bind the logger to this class at initialization.
     */
    private static final Log log = LogFactory.getLog(schedulerClass == null ? (schedulerClass = classForName("com.lansadex.content.publish.mbeans.schedule.Scheduler")) : schedulerClass);
    
    private PublishScheduler publishScheduler;
    private RdbmsStore rdbmsStore;
    /**
     * The flag is written by stop() and read in loops on the scheduler thread, so it is volatile.
     */
    private volatile boolean needToStop;
    private boolean needToReload;
    private Schedule schedule;
    private Broadcaster broadcaster;
    private boolean isClusterEnabled = false;

    /**
     * Creates a new Scheduler object.
     * @param publishScheduler PublishScheduler to boot
     * @param rdbmsStore The Store to use to get schedules
     */
    Scheduler(PublishScheduler publishScheduler, RdbmsStore rdbmsStore) 
    {
        this.publishScheduler = publishScheduler;
        this.rdbmsStore = rdbmsStore;
        // Cluster mode is read once at construction, so a later change to the cluster
        // configuration does not affect this scheduler.
        this.isClusterEnabled = ClusterConfig.isEnabled();
    }

    /**
     * Starts the Broadcaster thread for clustering support
     * and calls process() to start processing the schedule..
     */
    public void run()
    {

        // Each scheduler thread installs its own context with the default locale before
        // processing.
        UserContext userContext = new UserContext();
        userContext.put("Locale", Locale.getDefault());
        ContentSystem.setInstance(userContext);
        if (this.isClusterEnabled) { 
            this.broadcaster = new Broadcaster(this);
        }
        this.process();
    }
    
    /**
     * Gets a list of publish operations to be executed.
     * This method encapsules the schedule and looks for the next waiting  
     * event to pull out of the schedule for processing by process(). Multiple
     * events may be returned if two or more tasks are waiting for the same
     * time.
     * 
     * @return A list of events to execute at the execution time of the first 
     * event
     */
    private LinkedList getPublishList() 
    {
        LinkedList pubList = new LinkedList();
        while (!this.needToStop) 
        {
            try 
            {
                // The lock is held while pulling tasks so refresh0's notify can wake the wait
                // calls below.
                synchronized (this)
                {

                    Task task = this.schedule.getNextTask();
                    if (task == null)
                    {
                        // We have pulled all the tasks off if there are none
                        // return all that if any are waiting to be published
                        if (pubList.size() == 0 && !this.needToReload) 
                        {
                            // The thread waits only when nothing is collected and no reload is
                            // pending. A refresh wakes it, and the empty list then leads process()
                            // to reload.
                            wait();
                        }
                        // Return, empty or not...
                        return pubList;
                    } 

                    else if (task.next.getTime() > System.currentTimeMillis())
                    {
                        // the next item is in the future
                        if (pubList.size() > 0) 
                        {
                            // return this item back to schedule list
                            // and return the list for immediate processing
                            this.schedule.setTask(task);
                            return pubList;
                        } 
                        
                        // we know there is only one item waiting to be published, 
                        // lets wait on it
                        while (!needToReload) 
                        {
                            long timeout = task.next.getTime() - System.currentTimeMillis();
                            if (timeout <= 0) 
                            {
                                break;
                            }
                            // The extra 10 ms makes it more likely that the deadline has passed on
                            // wakeup, avoiding a zero-timeout loop. For example, a task due in 990
                            // ms waits 1000 ms.
                            wait(timeout + 10);
                        }
                        // a reload was requested while waiting, let the caller reload
                        if (this.needToReload)
                        {
                            return pubList;
                        }
                        // publish the item
                        pubList.add(task);
                    } 
                    else 
                    {
                        // the date for next task is in the past,
                        // stick this one in the list and move on
                        pubList.add(task);
                    }
                } 
            } 
            catch (Exception ce)
            {
               try {
                   log.error("", ce);
               }
               catch (Exception x) {}
            }
        }
        // A null return is reached only after stop(); process() then skips execution.
        return null;
    }
    
    /**
     * This method controls the operation of the scheduling engine.
     * 
     * First, it pulls the next set of events in the schedule off 
     * of a list.  Multiple events will be in the list if they are
     * scheduled for the same time.
     * 
     * Second, the events are processed by invoking execute() on each one.
     *
     */
    void process() 
    {
        while(!this.needToStop) 
        {
            try 
            {
                // Every cycle reloads the store and rebuilds the Schedule, so each batch starts
                // from fresh data, and a refresh takes effect after the current batch.
                reload();
                LinkedList list = getPublishList();
                    
                if (list != null) 
                {
                    // loop through retrieving and processing possibly 
                    // multiple tasks
                    
                    while (list.size() > 0) 
                    {
                        Task task = (Task)list.removeFirst();
                        // An exception from one task abandons the rest of this batch; the next
                        // cycle's reload rebuilds the list.
                        task.execute();
                    }
                }
            } 
            catch (Exception e)
            {
                try
                {
                    log.error("", e);
                }
                catch (Exception x) {}
            } // end catch
        } // end while (schedule queue)
    } // end process


    public synchronized void stop()
    {
        // stop() notifies under the monitor so a thread blocked in wait() wakes and sees the flag.
        this.needToStop = true;
        notify();
    }
    
    public void refresh()
    {
        refresh0();
        if (this.isClusterEnabled) {
            // The broadcaster exists only when cluster mode is on, which is why the null check is
            // tied to the same flag.
            this.broadcaster.broadcastUpdateNotification();
        }
    }

    
    protected synchronized void refresh0()
    {
        this.needToReload = true;
        // This must run under the monitor so it wakes the scheduler thread waiting in
        // getPublishList.
        notify();
    }
        
    private void reload()
    {
        synchronized (this) 
        {
            // Only the flag is cleared under the lock. A refresh that arrives during the slow
            // store refresh sets it again and causes another reload.
            this.needToReload = false;
        }
        this.rdbmsStore.refresh();
        this.schedule = new Schedule(publishScheduler, this.rdbmsStore.getTasks());
    }

    
    
    /**
     * Utility method used by the UI to display the publish date of a ContentObject
     * item.
     * @param uniqueString - the unique id of the item
     * @return the String representing this items previous, current, or future publish
     * date.
     */
    public String getPublishingInfo(String uniqueString) 
    {
        String publishingDate = NOT_SCHEDULED;
        Unique.Id id = Context.getSite().makeUniqueId(uniqueString);
        
        publishingDate = getPublishingInfo(id);

        return publishingDate;
    }

    
    /**
     * Utility method used by the UI to display the publish date of a ContentObject
     * item.
     * @param id - the unique id of the item
     * @return the String representing this items previous, current, or future publish
     * date.
     */
    public String getPublishingInfo(Unique.Id id) 
    {
        String publishDate = NOT_SCHEDULED;
        
        try 
        {
            // operation type 0 selects the publish schedules
            Set schItems = this.publishScheduler.getScheduleItem(id, 0);
            Iterator it = schItems.iterator();
            if (it.hasNext()) 
            {
                ScheduleItem schItem = (ScheduleItem)it.next();
                String display = NOT_SCHEDULED;
                if (schItem.isEnabled())
                {
                    // we have a schedule item.
                    // Based on the schedules in effect and the last date of operation, display 
                    if (schItem.getRecurrence().hasPatterns()) 
                    {
                        // an item has one of three display values: daily, weekly, or a date
                        if (schItem.getRecurrence().getDaily().getInterval() > 0) 
                        {
                            display = getDailyString(schItem);
                        } 
                        else if (schItem.getRecurrence().getWeekly().getDayOfWeekSet().size() > 0) 
                        {
                            display = getWeeklyString(schItem);
                        }
                    } 
                    else 
                    {
                        Date begin = schItem.getBeginDate();
                        Date last = schItem.getLastOperationDate();
                        display = "";
                        if (schItem.isExpired()) 
                        {
                        } 
                        SimpleDateFormat formatter = new SimpleDateFormat("EEEE, MM/dd/yyyy 'at' hh:mm a");
                        
                        // If the last operation is at or after the begin date, the last date is
                        // shown; otherwise the begin date is shown as upcoming.
                        if (last != null && (begin.before(last) || begin.equals(last))) 
                        {
                            // this most recent last date is possibly in the past.
                            display += "Published on " + formatter.format(last);
                        } 
                        else 
                        {
                            // this is the day and time the item is scheduled to publish
                            display += formatter.format(begin);
                        }
                    }

                    // modify display string based on error conditions.
                    if (this.publishScheduler.hasScheduleError(schItem.getUniqueId().uniqueString())) 
                    {
                        ScheduleError error = this.publishScheduler.getScheduleError(schItem.getUniqueId().uniqueString());
                        // A recorded schedule error replaces the computed text with its resource
                        // key.
                        display = error.stringResourceKey;
                    }
                }
                publishDate = display;
            }
        } 
        catch (ContentException e) 
        {
        }
        return publishDate;
    }

    
    /**
     * Builds the time of day of a recurring schedule as a readable string.
     * @param schedItem - the ScheduleItem whose recurrence holds the time
     * @return the time formatted as a string.
     * @throws DataException if the schedule item does not have a time
     */
    private String getTimeString(ScheduleItem schedItem) throws DataException
    {
        String display = "Error creating time string";
        String ampm = "AM";
        int hour = 12;
        // Only the first hour and minute in the sets are used. Empty sets default to 12:00 AM.
        Set hours = schedItem.getRecurrence().getDaily().getHourly().getHoursSet();
        Iterator setIter = hours.iterator();
        if (setIter.hasNext()) 
        {
            hour = ((Integer)setIter.next()).intValue();
        }
        
        int min = 0;
        Set mins = schedItem.getRecurrence().getDaily().getMinutes().getMinutesSet();
        setIter = mins.iterator();
        if (setIter.hasNext()) 
        {
            min = ((Integer)setIter.next()).intValue();
        }
        
        // This converts 24-hour values to 12-hour form. For example, 0 becomes 12 AM, 12 stays 12
        // PM, and 15 becomes 3 PM.
        if (hour > 12) 
        {
            hour -= 12;
            ampm = "PM";
        }
        else if (hour == 0) 
        {
            hour = 12;
        }
        else if (hour == 12)
        {
            ampm = "PM";
        }
        
        String pad = "";
        // Minutes are padded to two digits. For example, hour 9 and minute 5 give "9:05 AM".
        if (min < 10) 
        {
            pad = "0";
        }
        
        // now the "Time" portion of display
        String time = Integer.toString(hour) + ":" + pad + Integer.toString(min) + " " + ampm;
        display = time;
        return display;
    }
    
    /**
     * Gets a date displayed as a string for daily scheduled items.
     * @param schedItem - the ScheduleItem containing the Date object to stringify
     * @return the date formatted as a string.
     * @throw DataException if the schedule item does not have a time
     */
    private String getDailyString(ScheduleItem schedItem) throws DataException 
    {
        String display = "";
        // interval is set to daily
        display = "Daily at  ";
        display += getTimeString(schedItem);

        return display;
    }
    
    /**
     * Gets a date displayed as a string for weekly scheduled items.
     * @param schedItem - the ScheduleItem containing the Date object to stringify
     * @return the date formatted as a string.
     * @throw DataException if the schedule item does not have a day of the week
     */
    private String getWeeklyString(ScheduleItem schedItem) throws DataException
    {
        String display = "Error creating weekly string";
        // interval is set to weekly
        display = "Every ";
        Set dow = schedItem.getRecurrence().getWeekly().getDayOfWeekSet();
        Iterator setIter = dow.iterator();
        if (setIter.hasNext()) 
        {
            // Only the first day in the set is shown, so a multi-day weekly schedule displays one
            // day.
            int day = ((Integer)setIter.next()).intValue();
            display += Recurrence.Day.getLocalizedString(day);
        }
        display += " at ";

        display += getTimeString(schedItem);
        return display;
    }

    public static void TRACE(String text)
    {
        if (log.isDebugEnabled())
            log.debug(text);
    }

    /**
     * Validates whether a uuid passed corresponds to the local scheduler
     * uuid or one of another scheduler.
     * 
     * @param uuid The unique ID to validate
     * @return True if the uuid is valid, otherwise false.
     */
    public boolean isValidUUID(String uuid)
    {
        if (this.isClusterEnabled) {
            return Broadcaster.isValidUUID(uuid);
        }
        else {
            // Without clustering, no UUID is treated as valid.
            return false;
        }
        
    }

    
    /**
     * Gets a String representation of the local scheduler UUID.
     * 
     * @return the UUID of the local scheduler
     */
    public static String getLocalUUID()
    {
        return Broadcaster.getLocalUUID();
    }
    
    /**
     * This wraps the checked exception as an Error so it can be used in a static initializer.
     */
    static Class classForName(String className)
    {
        try
        {
          return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
          throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
