// Stand-in for a workflow server exception (outside product, not available): a request the workflow
// server refuses: bad data or an operation the object's state does not allow.
package com.lansadex.workflow.exceptions;

public class InvalidDataException extends Exception
{
    public InvalidDataException(String message)
    {
        super(message);
    }
}
