// Stand-in for a workflow server exception (outside product, not available): a definition name that
// is empty or taken.
package com.lansadex.workflow.exceptions;

public class InvalidProcessNameException extends Exception
{
    public InvalidProcessNameException(String message)
    {
        super(message);
    }
}
