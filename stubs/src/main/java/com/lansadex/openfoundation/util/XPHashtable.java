// Stand-in for the platform helpers' hashtable (outside product, not available).
package com.lansadex.openfoundation.util;

import java.util.Hashtable;

public class XPHashtable
{
    private final Hashtable elements = new Hashtable();

    public void PutElement(String key, Object value)
    {
        elements.put(key, value);
    }
}
