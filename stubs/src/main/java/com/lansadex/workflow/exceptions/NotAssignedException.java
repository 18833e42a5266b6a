// Stand-in for a workflow server exception (outside product, not available): the user is not
// assigned to the activity.
package com.lansadex.workflow.exceptions;

public class NotAssignedException extends Exception
{
    public NotAssignedException(String message)
    {
        super(message);
    }
}
