package com.lansadex.content.publish.mbeans.schedule;

import com.lansadex.content.data.Nameable;
import com.lansadex.content.data.ScheduleItem;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.Unique;
import com.lansadex.content.data.error.DataScheduleItemExpiredException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The RdbmsStore class is responsible for gather the list of Tasks that
 * represent the next scheduled event for a ScheduleItem.  The list of
 * Tasks is assembled from all active ScheduleItems and an instance
 * of the Task list is maintained by the scheduler's Schedule class.  The
 * contents of the Schedule class list drives the operation of the 
 * PublishScheduler's scheduling engine.
 *
 */
class RdbmsStore extends Store
{
    static Class rdbmsStoreClass; 
    /**
     * The class literal is cached in a static field and loaded by name, so the logger is bound to
     * this class the first time the class initializes.
     */
    private static final Log LOG = LogFactory.getLog(rdbmsStoreClass == null ? (rdbmsStoreClass = classForName("com.lansadex.content.publish.mbeans.schedule.RdbmsStore")) : rdbmsStoreClass);
    
    /**
     * Instantiates a new RdbmsStore.
     * 
     * @param publishScheduler PublishScheduler that owns this Schedule 
     */
    public RdbmsStore(PublishScheduler publishScheduler)
    {
        super(publishScheduler);
    }

    /**
     * The refresh method walks through the list of known ScheduleItems
     * and retrieves their status and what it was previously.  When finished,
     * the list of Tasks is re-created to take into account any new schedule
     * items, changes in schedules, deletion of schedule items, etc.
     */
    public void refresh()
    {
        try 
        {
            Site site = Context.getSite();
            Set scheduleItems = site.getScheduleToolbox().getActiveScheduleItems();
            ArrayList propTasks = new ArrayList();
            for (Iterator items = scheduleItems.iterator(); items.hasNext(); )
            {
                ScheduleItem item = (ScheduleItem)items.next();
                if (!item.isExpired() && item.isEnabled())
                {
                    Set ids = item.getItemIds();
                    
                    for (Iterator it = ids.iterator(); it.hasNext(); )
                    {
                        Task task = null;
                        String name = "";
                        try{
                            Unique.Id id = (Unique.Id)it.next();
                            // The display name always comes from the first id in the item's set,
                            // not from the current id, so every task built for a multi-id item
                            // shares one displayName.
                            Iterator nameIterator = item.getItemIds().iterator();
                            if (nameIterator.hasNext()) {
                                Unique.Id nameId = (Unique.Id)nameIterator.next();
                                // This cast fails with ClassCastException if the object is not
                                // Nameable. That aborts the whole refresh through the outer catch,
                                // which leaves an empty task list.
                                Nameable nameable = (Nameable)site.getUniqueObject(nameId);
                                name = nameable.getName();
                            }
                            else {
                                name = "Unknown";
                            }
            
                            // operation type 0 publishes, 1 expires
                            switch (item.getOperationType())
                            {
                            case 0:
                                task = new PublishTask(this.publishScheduler);
                                break;
                            case 1:
                                task = new ExpireTask(this.publishScheduler);
                                break;
                            default:
                                // An unknown operation type aborts the whole refresh rather than
                                // just this item, because only DataScheduleItemExpiredException is
                                // caught per id.
                                throw new UnsupportedOperationException("RdbmsStore.refresh(): ScheduleItem Operation Type " + item.getOperationType() + " for schedule item + " + id.uniqueString());
                            }
                            task.displayName = name;
                            task.datetime = item.getNextOperationDate();
                            task.id = id.uniqueString();
                            task.name = item.getName();        // schedule name..
                            task.scheduleId = item.getUniqueId().uniqueString();
                            propTasks.add(task);
                        }
                        catch (DataScheduleItemExpiredException dsiee)
                        {
                            // log that this is expired
                            String operation = (item.getOperationType() == 0) ? "Publish" : "Expire";
                            // The task is still null whenever the exception is thrown before the
                            // switch, so the name gathered so far is logged instead.
                            String err = task != null ? task.displayName : name;
                            LOG.error(operation + ": " + err + " has expired.", dsiee);
                            continue;
                        }
                    }
                }
            }
            // The field is replaced only after every item has been walked, so readers never see a
            // half-built list.
            tasks = propTasks;
        } 
        catch (Exception e)
        {
            try
            {
                // On any failure the store is left holding an empty list rather than the previous
                // tasks, so nothing is scheduled until the next successful refresh.
                tasks = new ArrayList();
    
                LOG.error("Unexpected error while processing loading schedule items: ", e);
            }
            catch (Exception x){}
        }

    }
    
    /**
     * This wraps the checked ClassNotFoundException as an Error, so it can be used in a static
     * field initializer.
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
