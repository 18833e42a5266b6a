/*
 * Signals an expired schedule item, using a fixed reason key and no message parameters.
 */
package com.lansadex.content.data.error;

public class DataScheduleItemExpiredException extends DataException
{
                public DataScheduleItemExpiredException(String debug)
                {
                                super(debug, "ScheduleErrorExpired", null);
                }

}
