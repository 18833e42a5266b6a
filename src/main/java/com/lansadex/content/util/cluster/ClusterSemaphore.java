/*
 * Exposes a semaphore-style API (start, stop, acquire, release, permit count) whose bodies do
 * nothing. Queries return null, false or zero, acquire(timeout) returns false, and finalize routes
 * through stop.
 */
package com.lansadex.content.util.cluster;

public class ClusterSemaphore
{
    public ClusterSemaphore(final String id)
    {
    }

    public ClusterSemaphore(final String id, final long permits)
    {
    }

    public String getId()
    {
        return null;
    }

    public boolean isStarted()
    {
        return false;
    }

    public void start()
    {
    }

    public void stop()
    {
    }

    protected void finalize()
    {
        stop();
    }

    public void acquire()
    {
    }

    public boolean acquire(final long timeout)
    {
        return false;
    }

    public void release()
    {
    }

    public void release(final long permits)
    {
    }

    public long permits()
    {
        return 0;
    }
}
