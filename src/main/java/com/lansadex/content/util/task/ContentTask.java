/*
 * Runs a subclass's execute() once on a thread pool, carrying the caller's user context onto the
 * worker thread and tracking progress through ready, queued, running and done. start() is allowed
 * only while ready: it clones the current context, queues a wrapper, and the state then moves
 * forward as the worker proceeds. The pool can be replaced only before start. Errors thrown by
 * execute are logged, not rethrown, while a full queue leaves the task done and throws a runtime
 * exception to the caller.
 */
package com.lansadex.content.util.task;

import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.ContentSystem;
import com.lansadex.content.UserContext;
import com.lansadex.dr.util.thread.TaskQueueOverflowException;
import com.lansadex.dr.util.thread.ThreadPool;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

abstract public class ContentTask
{
	private ThreadPool threadPool = ContentSystem.getLengthyOperationThreadPool();
	private int state = READY;
	
	 // State codes
	private static final int READY   = 0;
	private static final int QUEUED  = 1;
	private static final int RUNNING = 2;
	private static final int DONE    = 3;
	
    private static final Log log = LogFactory.getLog(ContentTask.class);
	
	
    synchronized public void setThreadPool(ThreadPool pool) {
		
		if (pool == null)
			throw new NullPointerException();
		
		if (this.state != READY)
			throw new IllegalStateException("Task has started");
		
		this.threadPool = pool;
	}
	
    synchronized public ThreadPool getThreadPool() {
		return this.threadPool;
	}
	
    synchronized public void start() {
		
		if (this.state != READY)
			throw new IllegalStateException("Task already started");
		
		// Cloned on the calling thread so the worker runs with a copy of the starter's context.
		final UserContext context = ContentSystem.cloneInstance();
		
		Runnable task = new Runnable() {
			public void run() {
				
				setState(RUNNING);
				
				try {	
					
					ContentSystem.setInstance(context);
					execute();
					
				} catch (Throwable e) {
					
					log.error("Background task error", e);
					
				} finally {
					
					// Reached even when execute throws, so isDone becomes true after every run.
					setState(DONE);
				}
			}
		};
		
		boolean started = false;
		
		// Set before handing off so a later write cannot overwrite the worker's RUNNING.
		setState(QUEUED);
		
		try {
			
			this.threadPool.run(task);
			started = true;
			
		} catch (TaskQueueOverflowException e) {
			
			throw (ContentRuntimeException) new ContentRuntimeException("Task queue is full", "TaskQueueOverflow").initCause(e);
			
		} finally {
	
			// If run threw for any reason, the task ends as DONE, so start cannot be retried and
			// callers polling isQueued do not wait forever.
			if (!started)
				setState(DONE);
		}
	}
	
	abstract protected void execute() throws Throwable;
	
	
    synchronized public boolean isReady() {
		return this.state == READY;
	}

    synchronized public boolean isQueued() {
		return this.state == QUEUED;
	}
	
    synchronized public boolean isRunning() {
		return this.state == RUNNING;
	}
	
    synchronized public boolean isDone() {
		return this.state == DONE;
	}
	
	synchronized private void setState(int newState) {
		state = newState;
	}

    static Class class$(String className)
    {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
	
}
