// Stand-in for a workflow server exception (outside product, not available): the workflow server
// cannot be reached.
package com.lansadex.workflow.exceptions;

public class ConnectionException extends Exception
{
    public ConnectionException(String message)
    {
        super(message);
    }
}
