package com.lansadex.content.data.error;

import com.lansadex.content.ContentException;

/**
 * Error: definition property with blank name
 */

public class    DataMissingPropertyNameException
    extends     DataInvalidPropertyException
{
    /**
     * Constructor.
     *
     * @param   debugMessage    Debugging message.
     * @param   definitionName  Name of the definition.
     * @param   propertyIndex   Index to the property.
     */
    public  DataMissingPropertyNameException    (final String   debugMessage,
                                                 final String          definitionName,
                                                 final int               propertyIndex)
    {
        // The parameters are the definition name and the index as text.
        super(  debugMessage,
                "DataMissingPropertyName",
                ContentException.createParams(definitionName, Integer.toString(propertyIndex)),
                propertyIndex);
    }

    /**
     * Constructor.
     *
     * @param   debugMessage    Debugging message.
     * @param   strLabelTag     Unique label/tag for the reason.
     * @param   strParams       Replacement parameters for the reason.
     * @param   propertyIndex   Index to the property.
     */
    public  DataMissingPropertyNameException    (final String   debugMessage,
                                                 final String       strLabelTag,
                                                 final String[]       strParams,
                                                 final int            propertyIndex)
    {
        super(debugMessage, strLabelTag, strParams, propertyIndex);
    }
}
