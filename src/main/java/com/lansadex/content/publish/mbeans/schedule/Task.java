package com.lansadex.content.publish.mbeans.schedule;

import com.lansadex.content.ContentRuntimeException;

import java.util.Date;

/**
 * Abstract class that represents a publish or expire task.  Subclasses include
 * tasks for either Publish operations or Expire operations.  The schedule is
 * fundamentally a list of tasks.
 *
 * Call execute() to process this task.
 */
abstract class Task
    implements Cloneable, Comparable
{

    // the entity Id of the schedule that launched this task
    public String scheduleId = null;
    // Date of the next task to be executed, cannot be null
    public Date next = null;
    // Id of content object or collection
    public String id = null;
    // name of the schedule
    public String name = null;
    // name of content object or collection, used for display
    public String displayName = null;
    // scheduled date of the operation
    public Date datetime = null;
    
    // Date of the last publish, if known
    public Date lastPublished;

    /**
     * Clones this Task object.
     * @return a clone of this Task.
     */
    public Object clone()
    {
        try
        {
            // The clone is shallow, so the Date fields are shared with the original. Mutating a
            // Date in one task affects the clone too.
            return super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new ContentRuntimeException("Unexpected clone exception", e);
        }
    }

    /**
     * Compares a task to one another for sorting.  This will
     * look at the task's next Date for comparison.
     */
    public int compareTo(Object obj)
    {
        // Ordering is by next alone, so next must be set before any sort. Schedule sets it from
        // datetime. Equal dates compare as 0, with no tie-breaker.
        return this.next.compareTo(((Task)obj).next);
    }

    public String toString()
    {
        String msg = "";
        msg += "Task name: " + name + "\r\n";
        msg += "Task displayName: " + displayName + "\r\n";
        msg += "Task id: " + id + "\r\n";
        msg += "Task datetime: " + datetime + "\r\n";
        msg += "Task next: " + next + "\r\n";
        msg += "Task scheduleId: " + scheduleId + "\r\n";
        msg += "Task lastPublished: " + lastPublished + "\r\n";
        return msg;
    }
    
    /**
     * This method has an implementation by subclasses.
     * The subclass may choose to execute a publish, expire, or
     * no operation.
     */
    public abstract void execute();
}
