// Stand-in for the workflow client library's text value (outside product, not available).
package com.lansadex.hydrogen.util;

import com.lansadex.hydrogen.exceptions.ValueFormatException;

public class StringValue extends Value
{
    public StringValue(String value)
    {
        super(value);
    }

    public String getString() throws ValueFormatException
    {
        return toString();
    }
}
