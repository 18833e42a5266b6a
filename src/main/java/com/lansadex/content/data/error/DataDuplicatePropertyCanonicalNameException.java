/*
 * Duplicate-property error for a property whose canonical name clashes within a content type.
 */
package com.lansadex.content.data.error;

import com.lansadex.content.ContentException;
import com.lansadex.content.Names;

public class DataDuplicatePropertyCanonicalNameException extends DataDuplicatePropertyException
{
    public DataDuplicatePropertyCanonicalNameException(String contentType, String propertyName, int properties)
    {
        // Parameters are the content type, the property name and its Names.translate form; the key
        // and the properties count go to the parent.
        super("DataDuplicatePropertyCanonicalName", ContentException.createParams(contentType, propertyName, Names.translate(propertyName)), properties);
    }
}
