package com.lansadex.content.data.error;

import com.lansadex.content.ContentException;

/**
 * Error: Definition property with duplicate ID
 */

public class DataDuplicatePropertyIdException extends DataDuplicatePropertyException
{
    /**
     * Constructor
     *
     * @param sDefinitionName Name of the definition.
     * @param propID property ID that is duplicate
     * @param propertyIndex index of property inside of definition property collection (-1 if unknown)
     */
    public DataDuplicatePropertyIdException(String sDefinitionName, int propID, int propertyIndex)
    {
        // The resource key takes two parameters, the definition name and the duplicate ID as
        // decimal text; the property index is kept apart for callers and is not part of the
        // message.
        super("DataDuplicatePropertyId", ContentException.createParams(sDefinitionName, Integer.toString(propID)), propertyIndex);
    }
}
