// Stand-in for the workflow client library's boolean value (outside product, not available).
package com.lansadex.hydrogen.util;

public class BooleanValue extends Value
{
    public BooleanValue(boolean value)
    {
        super(String.valueOf(value));
    }
}
