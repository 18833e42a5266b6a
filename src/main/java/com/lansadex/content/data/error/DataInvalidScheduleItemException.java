package com.lansadex.content.data.error;

/**
 * Invalid schedule item exception.
 */
public class    DataInvalidScheduleItemException
    extends     DataException
{
    /**
     *
     * @param   strDebugMessage Debugging information.
     * @param   strTag          Unique label/tag for the reason.
     * @param   strParams       Replacement parameters for the reason.
     */
    public  DataInvalidScheduleItemException    (final String   strDebugMessage,
                                                 final String       strTag,
                                                 final String[]   strParams)
    {
        // The caller supplies the tag; the single-argument form passes no tag at all.
        super(strDebugMessage, strTag, strParams);
    }

    /**
     * Debug-only form: the tag and parameters are null.
     */
    public  DataInvalidScheduleItemException    (final String   strDebugMessage)
    {
        super(strDebugMessage, null, null);
    }
}
