// Stand-in for the workflow client library's process-data value (outside product, not available):
// a value travels as text and is read back as its type.
package com.lansadex.hydrogen.util;

import java.io.Serializable;

public abstract class Value implements Serializable
{
    private final String text;

    protected Value(String text)
    {
        this.text = text;
    }

    public String toString()
    {
        return text;
    }
}
