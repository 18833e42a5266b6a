package com.lansadex.content.data.error;

import com.lansadex.content.ContentException;

/**
 * Error: Definition property with duplicate name
 */

public class DataDuplicatePropertyNameException extends DataDuplicatePropertyException
{
    /**
     * Constructor
     *
     * @param sDefinitionName Name of the definition.
     * @param sPropertyName property name that is duplicate
     * @param propertyIndex index of property inside of definition property collection (-1 if unknown)
     */
    public DataDuplicatePropertyNameException(String sDefinitionName, String sPropertyName, int propertyIndex)
    {
        // The resource key takes the definition name and the duplicate property name; the property
        // index, possibly -1, goes only to the superclass.
        super("DataDuplicatePropertyName", ContentException.createParams(sDefinitionName, sPropertyName), propertyIndex);
    }
}
