// Stand-in for the workflow client library's point in time (outside product, not available).
package com.lansadex.hydrogen.util;

import java.io.Serializable;
import java.util.Date;

public class DateTime implements Serializable
{
    private final long millis;

    public DateTime()
    {
        this(System.currentTimeMillis());
    }

    public DateTime(long millis)
    {
        this.millis = millis;
    }

    public Date toDate()
    {
        return new Date(millis);
    }
}
