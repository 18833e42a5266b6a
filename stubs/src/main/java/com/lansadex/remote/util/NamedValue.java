// Stand-in for the portal provider library's name and value pair (outside product, not available).
package com.lansadex.remote.util;

public class NamedValue
{
    private final String name;
    private final String value;

    public NamedValue(String name, String value)
    {
        this.name = name;
        this.value = value;
    }

    public String getName()
    {
        return name;
    }

    public String getValue()
    {
        return value;
    }
}
