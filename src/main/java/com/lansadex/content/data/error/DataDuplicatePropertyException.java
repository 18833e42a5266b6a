/*
 * Invalid-property error for a property defined twice on a content type. The properties count is
 * passed through unchanged.
 */
package com.lansadex.content.data.error;

import com.lansadex.content.ContentException;
import com.lansadex.content.rdbms.DbContentProperty;
import com.lansadex.content.rdbms.DbContentType;

public class DataDuplicatePropertyException extends DataInvalidPropertyException
{
    public DataDuplicatePropertyException(DbContentType contentType, DbContentProperty property, int properties)
    {
        // Parameters come from the content type's directory item name and the property name.
        super(null, "DataDuplicateProperty", ContentException.createParams(contentType.directoryItem.itemName, property.propertyName), properties);
    }

    /**
     * The first argument goes into the slot the other constructor fills with a reason key. The
     * canonical-name subclass passes its own key this way.
     */
    public DataDuplicatePropertyException(String debugMessage, String [] params, int properties)
    {
        super(null, debugMessage, params, properties);
    }
}
