package com.lansadex.content.data.error;

import com.lansadex.content.ContentException;

/**
 * Invalid Property error
 */
public class DataInvalidPropertyException extends DataException
{
    /**
     * The value used for an index that the thrower could not determine.
     */
    static public final int INDEX_UNKNOWN   = -1;

    /**
     * Constructor.
     *
     * @param   debugMessage        Debugging message.  While the user will never
     *                              see this, it is included to help the
     *                              developer determine the error's cause.
     * @param   property            Name of the property causing the exception.
     * @param   propertyIndex       index to Property or -1 if unknown
     */
    public  DataInvalidPropertyException    (final String   debugMessage,
                                             final String property,
                                             final int     propertyIndex)
    {
        // The index is given twice, as message text (so -1 shows up as "-1") and as the stored
        // field.
        this( debugMessage, "DataInvalidProperty", ContentException.createParams(property, Integer.toString(propertyIndex)), propertyIndex);
    }

    /**
     * Constructor.
     *
     * @param   debugMessage        Debugging message.  While the user will never
     *                              see this, it is included to help the developer
     *                              determine the error's cause.
     * @param   strLabelTag         Unique label/tag for the reason.
     * @param   strParams           Replacement parameters for the reason.
     * @param   propertyIndex       index to Property or -1 if unknown
     */
    public  DataInvalidPropertyException    (final String      debugMessage,
                                             final String          strLabelTag,
                                             final String[]      strParams,
                                             final int        propertyIndex)
    {
        // The default of INDEX_UNKNOWN is always overwritten by this assignment.
        super(debugMessage, strLabelTag, strParams);
        this.propertyIndex = propertyIndex;
    }

    /**
     * get the index to the invalid property
     *
     * @return  index or -1
     */
    public int                      getPropertyIndex            ()
    {
        return propertyIndex;
    }

    private int propertyIndex   = INDEX_UNKNOWN;
}
