package com.lansadex.content.data.error;

import com.lansadex.content.ContentException;

/**
 * When unspecified objects are not locked.  See the subclasses for getters.
 */
public class    DataNotLockedException
    extends     DataEditException
{
    /**
     * Constructor.  All exceptions have a stack trace and a reason, however you
     * may also pass a debug message or null.
     *
     * @param strDebugMessage Debugging information for the exception or null.
     * @param itemName        Description of the item.
     */
    public  DataNotLockedException (final String       strDebugMessage, final String itemName)
    {
        // The generic not-locked tag, with the item description as its only parameter.
        super(strDebugMessage, "DataNotLocked", ContentException.createParams(itemName));
    }

    /**
     * Placed the parameters in all the right places so that it can be
     * easily subclassed.
     * @param strDebugMessage Debugging message
     * @param strLabelTag     Unique label/tag for the reason.
     * @param strParams       Replacement parameters for the reason.
     */
    public  DataNotLockedException (final String       strDebugMessage,
                                    final String           strLabelTag,
                                    final String[]           strParams)
    {
        super(strDebugMessage, strLabelTag, strParams);
    }
}
