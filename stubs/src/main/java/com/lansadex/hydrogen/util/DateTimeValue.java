// Stand-in for the workflow client library's date value (outside product, not available): the
// milliseconds since 1970.
package com.lansadex.hydrogen.util;

import com.lansadex.hydrogen.exceptions.ValueFormatException;

public class DateTimeValue extends Value
{
    public DateTimeValue(long millis)
    {
        super(String.valueOf(millis));
    }

    public DateTime getDateTime() throws ValueFormatException
    {
        try
        {
            return new DateTime(Long.parseLong(toString()));
        }
        catch (NumberFormatException e)
        {
            throw new ValueFormatException("not a date: " + this);
        }
    }
}
