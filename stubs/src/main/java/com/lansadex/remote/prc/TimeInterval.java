// Stand-in for the portal remote API's time interval (outside product, not available).
package com.lansadex.remote.prc;

public class TimeInterval
{
    final int count;
    final TimeIntervalUnit unit;

    public TimeInterval(int count, TimeIntervalUnit unit)
    {
        this.count = count;
        this.unit = unit;
    }
}
