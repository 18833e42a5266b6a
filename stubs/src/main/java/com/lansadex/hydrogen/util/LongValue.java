// Stand-in for the workflow client library's number value (outside product, not available).
package com.lansadex.hydrogen.util;

import com.lansadex.hydrogen.exceptions.ValueFormatException;

public class LongValue extends Value
{
    public LongValue(long value)
    {
        super(String.valueOf(value));
    }

    public long getLong() throws ValueFormatException
    {
        try
        {
            return Long.parseLong(toString());
        }
        catch (NumberFormatException e)
        {
            throw new ValueFormatException("not a number: " + this);
        }
    }
}
