// Stand-in for the portal provider library's map of named values (outside product, not available):
// the values a portal passes to and takes back from the admin editors, in insertion order.
package com.lansadex.remote.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class NamedValueMap
{
    private final Map<String, String> values = new LinkedHashMap<>();

    public String get(String name)
    {
        return values.get(name);
    }

    public void put(String name, String value)
    {
        values.put(name, value);
    }

    public NamedValue[] toArray()
    {
        return values.entrySet().stream().map(e -> new NamedValue(e.getKey(), e.getValue())).toArray(NamedValue[]::new);
    }
}
