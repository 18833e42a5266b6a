package com.lansadex.content.publish.mbeans.schedule;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Abstract class that manages the schedule list that is
 * used by the scheduler to find events to process.
 * 
 *
 */
abstract class Store
{

    /**
     * Constructs a new Store with a reference to the
     * PublishScheduler mbean that is using this.
     * 
     * @param publishScheduler the PublishScheduler instance that is
     * starting up.
      */
    Store(PublishScheduler publishScheduler)
    {
        this.publishScheduler = publishScheduler;
    }
                               
    /**
     * Retrieves the list of Task objects loaded by this store.
     * 
     * @return A list of Task objects
     */
    public Collection getTasks() {
        // Returns an empty list before the first refresh so callers never get null. Otherwise it
        // returns the stored collection itself, not a copy.
        return this.tasks == null ? new ArrayList() : this.tasks;
    }

    protected PublishScheduler publishScheduler;
    protected Collection tasks = null;
}
