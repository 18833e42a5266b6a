package com.lansadex.content.data.error;

import com.lansadex.content.ContentException;

/**
 * Editing permissions exception
 */
public class    DataEditPermissionDeniedException
    extends     DataEditException
{
    /**
     * First variation of constructor.
     *
     * @param   strDebugMessage Debugging message.  While the user will never see this,
     *                          it is included to help the developer determine the
     *                          error's cause.
     * @param   strUserName     Logged-in user's name.
     * @param   strItemName     Name of OME item.
     */
    public  DataEditPermissionDeniedException   (final String   strDebugMessage,
                                                 final String  strUserName,
                                                 final String      strItemName)
    {
        // The parameters go in the order user, then item, so the resource text's placeholders must
        // follow that order.
        super(strDebugMessage, "DataEditPermissionDenied", ContentException.createParams(strUserName, strItemName));
    }

    /**
     * Constructor.  All exceptions have a stack trace and a debug message, passed
     *  to the super constructor.
     *
     * @param   strDebugMessage Debugging message.  While the user will never see this,
     *                          it is included to help the developer determine the
     *                          error's cause.
     * @param   strLabelTag     Unique label/tag for the reason.
     * @param   strParams       Replacement parameters for the reason.
     */
    public  DataEditPermissionDeniedException   (final String   strDebugMessage,
                                                 final String   strLabelTag,
                                                 final String[] strParams)
    {
        // This passes straight through so that a subclass or caller can choose a different
        // resource tag while keeping this exception type.
        super(strDebugMessage, strLabelTag, strParams);
    }
}
