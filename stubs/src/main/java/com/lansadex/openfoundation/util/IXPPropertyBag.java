// Stand-in for the platform helpers' property bag interface (outside product, not available); see
// XPPropertyBag for the XML it reads.
package com.lansadex.openfoundation.util;

public interface IXPPropertyBag
{
    void LoadFromXML(String xml);

    /** The named sub bag, or null when there is none. */
    IXPPropertyBag ReadAsIXPPropertyBag(String name);

    int ReadAsInt(String name);

    /** The named two-dimensional array as an Object[][] of Strings, or null when there is none. */
    Object ReadAsObject2DArray(String name);
}
