/*
 * Delivers messages straight to the local RequestHandler instead of sending them over a JGroups
 * channel. castMessage hands the message to a pooled Task and, unless the mode is GET_NONE, waits
 * for the task and returns the handler's result as the only response. Other dispatcher operations
 * throw UnsupportedOperationException, setting a non-null listener is refused the same way, and
 * start and stop do nothing.
 */
package com.lansadex.content.util.cluster;

import com.lansadex.dr.util.thread.DefaultThreadPool;
import com.lansadex.dr.util.thread.ThreadPool;

import java.util.Vector;

import org.jgroups.Address;
import org.jgroups.ChannelClosedException;
import org.jgroups.ChannelNotConnectedException;
import org.jgroups.MembershipListener;
import org.jgroups.Message;
import org.jgroups.MessageListener;
import org.jgroups.SuspectedException;
import org.jgroups.TimeoutException;
import org.jgroups.blocks.GroupRequest;
import org.jgroups.blocks.MessageDispatcher;
import org.jgroups.blocks.RequestHandler;
import org.jgroups.blocks.RspCollector;
import org.jgroups.util.RspList;

class ClusterStandaloneDispatcher extends MessageDispatcher
{
    private static final ThreadPool threadPool = new DefaultThreadPool(Integer.MAX_VALUE, true);

    public ClusterStandaloneDispatcher(final RequestHandler req_handler)
    {
        // No channel or listeners are passed. Only the request handler is kept, and castMessage
        // reads it through the inherited req_handler field.
        super(null, null, null, req_handler);
    }

    public void start()
    {
    }

    public void stop()
    {
    }

    public RspList castMessage(final Vector dests, final Message message, final int mode, final long timeout)
    {
        // Only the first destination is used. An empty Vector throws
        // ArrayIndexOutOfBoundsException here.
        final Address address = (Address)dests.get(0);

        // Source and destination are the same address, so the handler sees the message as coming
        // from the member it was sent to.
        message.setDest(address);
        message.setSrc(address);

        final Task task = new Task(req_handler, message);
        threadPool.run(task);

        final RspList responses = new RspList();

        // With GET_NONE the empty list is returned without waiting for the task.
        if (mode != GroupRequest.GET_NONE) {
            task.waitDone(timeout);

            // done stays false on timeout or when the handler threw. In that case no response is
            // added and the caller gets an empty list.
            if (task.done) {
                responses.addRsp(address, task.result);
            }
        }

        return responses;
    }

    public void castMessage(final Vector dests, final long req_id, final Message msg, final RspCollector coll)
    {
        throw new UnsupportedOperationException();
    }

    public void done(final long req_id)
    {
        throw new UnsupportedOperationException();
    }

    public Object handle(final Message msg)
    {
        throw new UnsupportedOperationException();
    }

    public void send(final Message msg)
        throws ChannelNotConnectedException,
               ChannelClosedException
    {
        throw new UnsupportedOperationException();
    }

    public Object sendMessage(final Message msg, final int mode, final long timeout)
        throws TimeoutException,
               SuspectedException
    {
        throw new UnsupportedOperationException();
    }

    public void setMembershipListener(final MembershipListener l)
    {
        if (l != null) {
            throw new UnsupportedOperationException();
        }
    }

    public void setMessageListener(final MessageListener l)
    {
        if (l != null) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Runs one handler call on a pool thread. run publishes result, done and finished under the
     * task's monitor and notifies waitDone.
     */
    private static class Task implements Runnable
    {
        private final RequestHandler handler;
        private final Message message;
        /**
         * Starts as the creating thread, which is alive, so waitDone keeps waiting before the pool
         * starts run. run then replaces it with the worker thread.
         */
        private Thread thread = Thread.currentThread();
        Object result = null;
        boolean done = false;
        private boolean finished = false;

        Task(final RequestHandler handler, final Message message)
        {
            this.handler = handler;
            this.message = message;
        }

        public void run()
        {
            // Locals collect the outcome so the finally block can publish it even if handle
            // throws. In that case done stays false but finished turns true, which ends the wait.
            Object result;
            boolean done;

            synchronized(this) {
                this.thread = Thread.currentThread();
                result = null;
                done = false;
            }

            try {
                result = this.handler.handle(this.message);
                done = true;
            }
            finally {
                synchronized(this) {
                    this.result = result;
                    this.done = done;
                    this.finished = true;
                    this.notifyAll();
                }
            }
        }

        /**
         * A timeout of 0 means no limit. Each wait is capped at MAX_DELAY so the worker's liveness
         * is rechecked, e.g. a timeout of 25000 gives waits of 10000, 10000 and then about 5010.
         * An interrupt ends the wait silently.
         */
        synchronized void waitDone(long timeout)
        {
            try {
                final long MIN_DELAY = 10;
                final long MAX_DELAY = 10000;
                // Subtracting MIN_DELAY keeps delay + MIN_DELAY from overflowing a long.
                final long MAX_TIMEOUT = Long.MAX_VALUE - MIN_DELAY;
                long delay;

                if (timeout == 0 || timeout > MAX_TIMEOUT) {
                    timeout = MAX_TIMEOUT;
                }

                final long start = System.currentTimeMillis();

                for (delay = timeout; delay > 0 && !this.done && !this.finished && this.thread.isAlive(); delay = timeout - (System.currentTimeMillis() - start)) {
                    wait(Math.min(delay + MIN_DELAY, MAX_DELAY));
                }
            }
            catch (final InterruptedException x) {
            }
        }
    }
}
