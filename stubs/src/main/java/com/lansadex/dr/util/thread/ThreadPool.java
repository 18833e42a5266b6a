// Stand-in for the document repository's thread pool interface (outside product, not available).
package com.lansadex.dr.util.thread;

public interface ThreadPool
{
    /**
     * Runs the task on a pool thread, or queues it when every thread is busy.
     *
     * @throws TaskQueueOverflowException if the queue is full
     */
    void run(Runnable task) throws TaskQueueOverflowException;
}
