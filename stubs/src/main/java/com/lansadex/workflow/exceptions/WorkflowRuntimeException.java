// Stand-in for the workflow server's unchecked failure (outside product, not available): a call
// with a ticket that is not connected.
package com.lansadex.workflow.exceptions;

public class WorkflowRuntimeException extends RuntimeException
{
    public WorkflowRuntimeException(String message)
    {
        super(message);
    }
}
