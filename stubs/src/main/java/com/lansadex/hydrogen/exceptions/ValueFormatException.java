// Stand-in for the workflow client library's value exception (outside product, not available):
// a process-data value whose text does not read as the asked type.
package com.lansadex.hydrogen.exceptions;

public class ValueFormatException extends Exception
{
    public ValueFormatException(String message)
    {
        super(message);
    }
}
