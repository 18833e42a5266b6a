package com.lansadex.content.data.error;

/**
 * An item-level error about expiration status; it adds no fields and passes its arguments through
 * unchanged.
 */
public class    DataExpirationStatusException
    extends     DataInvalidItemException
{
    /**
     *
     * @param strDebugMessage   Debugging information.
     * @param strResourceString Resource key for the reason.
     * @param stringArray       Replacement parameters for the reason.
     */
    public  DataExpirationStatusException   (final String   strDebugMessage,
                                             final String strResourceString,
                                             final String[]         stringArray)
    {
        // The caller chooses the resource key; this class fixes no tag of its own.
        super(strDebugMessage, strResourceString, stringArray);
    }
}
