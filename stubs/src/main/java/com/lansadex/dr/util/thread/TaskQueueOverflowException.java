// Stand-in for the document repository's thread pool overflow exception (outside product, not
// available). Unchecked: ClusterStandaloneDispatcher.castMessage neither catches nor declares it.
package com.lansadex.dr.util.thread;

public class TaskQueueOverflowException extends RuntimeException
{
    public TaskQueueOverflowException(String message)
    {
        super(message);
    }
}
