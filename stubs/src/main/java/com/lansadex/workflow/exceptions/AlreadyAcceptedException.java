// Stand-in for a workflow server exception (outside product, not available): another user has
// already accepted the activity.
package com.lansadex.workflow.exceptions;

public class AlreadyAcceptedException extends Exception
{
    public AlreadyAcceptedException(String message)
    {
        super(message);
    }
}
