// Stand-in for a workflow server exception (outside product, not available): no such definition,
// process or activity, or an activity that is not running.
package com.lansadex.workflow.exceptions;

public class ObjectNotFoundException extends Exception
{
    public ObjectNotFoundException(String message)
    {
        super(message);
    }
}
