// Stand-in for the portal remote API's time units (outside product, not available).
package com.lansadex.remote.prc;

public enum TimeIntervalUnit
{
    MINUTE, HOUR, DAY, WEEK, MONTH, YEAR
}
