// Stand-in for the document repository's thread pool (outside product, not available), over
// java.util.concurrent: at most max threads, at most maxQueued waiting tasks, beyond that refused.
package com.lansadex.dr.util.thread;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DefaultThreadPool implements ThreadPool
{
    private static final ThreadPool shared = new DefaultThreadPool(getDefaultMax(), true);

    private int max = getDefaultMax();
    private int maxQueued = getDefaultMaxQueued();
    private boolean daemons;
    private ThreadPoolExecutor executor;

    public DefaultThreadPool()
    {
    }

    public DefaultThreadPool(int max, boolean daemons)
    {
        this.max = max;
        this.daemons = daemons;
    }

    public static int getDefaultMax()
    {
        return 10;
    }

    public static int getDefaultMaxQueued()
    {
        return 1000;
    }

    public static ThreadPool get()
    {
        return shared;
    }

    public synchronized DefaultThreadPool setMax(int max)
    {
        this.max = max;
        return this;
    }

    public synchronized DefaultThreadPool setMaxQueued(int maxQueued)
    {
        this.maxQueued = maxQueued;
        return this;
    }

    public synchronized DefaultThreadPool setDaemons(boolean daemons)
    {
        this.daemons = daemons;
        return this;
    }

    public void run(Runnable task) throws TaskQueueOverflowException
    {
        try {
            executor().execute(task);
        } catch (RejectedExecutionException e) {
            throw new TaskQueueOverflowException("Task queue is full");
        }
    }

    private synchronized ThreadPoolExecutor executor()
    {
        if (executor == null) {
            BlockingQueue queue = maxQueued > 0 ? new LinkedBlockingQueue(maxQueued) : new SynchronousQueue();
            executor = new ThreadPoolExecutor(max, max, 60, TimeUnit.SECONDS, queue, task -> {
                Thread thread = new Thread(task);
                thread.setDaemon(daemons);
                return thread;
            });
            executor.allowCoreThreadTimeOut(true);
        }
        return executor;
    }
}
