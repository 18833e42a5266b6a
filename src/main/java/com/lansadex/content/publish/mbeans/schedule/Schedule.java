package com.lansadex.content.publish.mbeans.schedule;

import com.lansadex.content.ContentSystem;
import com.lansadex.content.data.ScheduleItem;
import com.lansadex.content.data.Unique;

import java.io.File;
import java.text.DateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The Schedule class manages the Tasks associated with ScheduleItems that
 * need to be executed.  This class deals with the list of tasks that have already
 * been retrieved from the scheduling system.  When it is first instantiated, tasks
 * are validated with their previous last executed times and expired schedules.
 * Publish operations and expire operations are handled here.  Tasks represent the next
 * event of a recurring publish or expire event and are maintained by this class.
 * Both one-time and recurring are stored by this class in what is now the next event 
 * to be performed.
 *
 */
class Schedule
{
    static Class scheduleClass;
    /**
     * The class is loaded by name only on first use, to bind the logger to this class.
     */
    private static final Log LOG = LogFactory.getLog(scheduleClass == null ? (scheduleClass = classForName("com.lansadex.content.publish.mbeans.schedule.Schedule")) : scheduleClass);
    
    private PublishScheduler publishScheduler;
    private LinkedList tasks = null;

    /**
     * Creates a new Schedule object based on a collection of tasks.
     * Tasks usually result from data coming from either properties files 
     * and/or a database.
     *  
     * @param publishScheduler PublishScheduler that owns this schedule
     * @param tasks a list of tasks that for the scheduling of content.
     */
    public Schedule(PublishScheduler publishScheduler, Collection tasks)
    {
        // The field must be set before importContentSchedule runs, because the import builds its
        // PropertiesStore and lookups from it.
        this.publishScheduler = publishScheduler;
        
        long now = System.currentTimeMillis();
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL);

        // importContentSchedule will migrate a property file schedule
        // into the database, if there is no schedule for this item already
        importContentSchedule();

        // copy tasks into a new list
        this.tasks = new LinkedList(tasks);

        // Each task's next is reset to datetime. The task is dropped only when that time has
        // passed and lastPublished is at or after it, meaning the event already ran.
        for (ListIterator tasksIterator = this.tasks.listIterator(); tasksIterator.hasNext(); )
        {
            Task task = (Task)tasksIterator.next();
            // reset the task to get a new schedule
            task.next = task.datetime;
            boolean forcePub;
            // A null lastPublished always forces the task to stay, even when its time is past, so
            // it runs right away.
            if (task.lastPublished == null || task.lastPublished.before(task.next))
            {
                // If the item wasn't published or the last time it was published was 
                // before this past due timestamp we need to force a publish.
                forcePub = true;
            }
            else
            {
                // There was a publish event in the lifetime of this task
                forcePub = false;
            }

            // if there is no pending publish for this pub/exp,
            // then we need to check to see if we need to forceRepublish
            // if not pending, and not forceRepublish, then we need to
            // delete the task
            if (task.next.getTime() < now && !forcePub)
            {
                // the past due event has already been handled, remove it from the list
                tasksIterator.remove();
                LOG.info("Skipping task for \"" + task.name + "\" with a past due date of " + dateFormat.format(task.next));
                continue;
            }
        }

        // The list is sorted by next (see Task.compareTo), so getNextTask can take the head as the
        // earliest event. A null next would throw here.
        Collections.sort(this.tasks);
        
        // log the next publish and expire items
        

        for (ListIterator tasksIterator = this.tasks.listIterator(); tasksIterator.hasNext(); )
        {
            Task task = (Task)tasksIterator.next();
            if (task instanceof PublishTask)
            {
                LOG.info("Publish \"" + task.displayName + "\" on " + dateFormat.format(task.next));
            } 
            else if (task instanceof ExpireTask)
            {
                LOG.info("Expire \"" + task.displayName + "\" on " + dateFormat.format(task.next));
            }
            else
            {
                LOG.info("Unexpected Task type: " + task.getClass().getName());
            }
                
        }
    }

    /**
     * retrieves the next task and removes it from pending
     * tasks list to process.  The task is used in
     * the Scheduler to determine the next thing to wait
     * for or execute.
     * @return the next Task object
     */
    public Task getNextTask()
    {
       if (this.tasks == null || this.tasks.size() == 0) 
       {
           return null;
       }
       // This removes and returns the earliest task. The caller must hand back any task it does
       // not run, through setTask.
       return (Task)this.tasks.removeFirst();
    }
    
    /**
     * This method puts a task back into the schedule list and
     * resorts the list.
     * @param task the Task to add back.
     */
    public void setTask(Task task)
    {
       // A full re-sort after each add keeps the head earliest. This costs O(n log n) per insert,
       // which is acceptable for short lists.
       this.tasks.add(task);
       Collections.sort(this.tasks);
    }

 
    /**
     * one time operation to attempt to bring in schedules from property files
     * into RDBMS.  It makes sure that there is no database schedule for the item before
     * importing it.
     *
     */
    void importContentSchedule()
    {
        // gather pub/expire info from properties file
        try 
        {
        
            // Each refresh rebuilds the schedule, so this runs on every reload. After the rename
            // below, the properties file is normally no longer found.
            PropertiesStore pStore = new PropertiesStore(publishScheduler, ContentSystem.out);
            pStore.refresh();
            LinkedList ptasks = new LinkedList(pStore.getTasks());
            
            // The bound is captured before the loop because removeFirst shrinks the list. A
            // failure on one task is logged and the loop moves on to the next.
            for (int j = 0, len = ptasks.size(); j < len; j++) 
            {
                try 
                {
                    Task task = (Task)ptasks.removeFirst();
                    Unique.Id id = Context.getSite().makeUniqueId(task.id);
                  
                    // if this schedule does not already exist in the database
                    // create new schedule item record
                    Set schedItems = publishScheduler.getScheduleItem(id);
                    // Only items with no schedule in the database are imported, so an existing
                    // database schedule always wins over the properties file.
                    if (schedItems.size() == 0) 
                    {
                        // create schedule for content object
                        Scheduler.TRACE("Scheduler Importing content.schedules. Importing " + task.name);
                        ScheduleItem item = Context.getSite().getScheduleToolbox().createScheduleItem();
                        HashSet nameSet = new HashSet();
                        nameSet.add(id);
                        item.setItemIds(nameSet);
                        item.setName(id.uniqueString());
                        item.setBeginDate(task.datetime);
                        item.enable(true);
                        item.save();
                    }
                    else 
                    {
                        Scheduler.TRACE("Scheduler Importing content.schedules. A schedule already exists for this item, skip import");
                    }
                }
                catch (Exception e) 
                {
                    LOG.error("Schedule importContentSchedule Exception ", e);
                }
            }        

            // rename property file so it never is checked again
            String fileName = ContentSystem.getPropertyFilesLocation() + pStore.getFileName();
            File pFile = new File(fileName);
            File importFile = new File(fileName + ".imported");
            // The return value of renameTo is ignored. If the rename fails, the file stays in
            // place and will be read again on the next reload.
            pFile.renameTo(importFile);
        } 
        catch (Exception e) 
        {
            // not finding properties file and file rename are not errors, just initial
            // startup conditions
        }
        return;
    }
    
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
