package com.lansadex.content.publish.mbeans.schedule;

import java.io.Serializable;

/**
 * This class represents any error encountered by the scheduling engine
 * that is the result of an operation as a result of a scheduled event.
 *
 */
public class ScheduleError implements Serializable
{
    /**
     * The text is formatted with CRLF line breaks, and the exception text is placed on its own
     * lines after the key.
     */
    public String toString()
    {
        String msg = "Schedule Item Id: " + itemId + "\r\n";
        msg += "Short Display string: " + stringResourceKey + "\r\n";
        msg += "Exception string: " + "\r\n" + exceptionString + "\r\n\r\n";
        return msg;
    }

    /**
     * All fields start as empty strings so toString and callers never see null.
     */
    public ScheduleError()
    {
        exceptionString = "";
        stringResourceKey = "";
        itemId = "";
    }
    public String exceptionString;
    public String stringResourceKey;
    public String itemId;
    /**
     * A fixed serialVersionUID keeps serialized errors compatible as long as the fields stay the
     * same.
     */
    static final long serialVersionUID = 7478948693118714217L;
}
