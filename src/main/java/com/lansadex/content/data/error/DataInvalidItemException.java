package com.lansadex.content.data.error;

/**
 * Generic directory item exception
 */

public class DataInvalidItemException
    extends DataException
{

    /**
     * Invalid Item exception constructor
     *
     * @param strDebugMessage   Debugging information.
     * @param strResourceString Resource key for the reason.
     * @param stringArray       Replacement parameters for the reason.
     */
    public DataInvalidItemException (final String strDebugMessage, final String strResourceString, final String         [] stringArray)
    {
        // This is a pure pass-through; all item-level errors share this base so that callers can
        // catch them together.
        super(strDebugMessage, strResourceString, stringArray);
    }
}
