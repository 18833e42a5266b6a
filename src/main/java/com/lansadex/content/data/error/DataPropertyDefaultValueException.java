/*
 * Reports an invalid default value for the property at a given index of a content type. It fills
 * the message parameters with the type and property names and keeps both objects and the index for
 * callers.
 */
package com.lansadex.content.data.error;

import com.lansadex.content.rdbms.DbContentProperty;
import com.lansadex.content.rdbms.DbContentType;

public class DataPropertyDefaultValueException extends
		DataInvalidPropertyException
{
	public DataPropertyDefaultValueException(String debugMessage,
			DbContentType contentType, int propertyIndex)
	{
		super(debugMessage, "DataPropertyDefaultValue", null, propertyIndex);

		// The property is read from the properties list by index, so an out-of-range index fails
		// here, before any field is set.
		DbContentProperty prop = (DbContentProperty) contentType
				.properties.get(propertyIndex);
		// Four slots are allocated but only the first two are filled, so slots 2 and 3 stay null.
		params = new String[4];
		params[0] = contentType.directoryItem.itemName;
		params[1] = prop.propertyName;

		this.contentType = contentType;
		this.contentProperty = prop;
		this.propertyIndex = propertyIndex;
	}

	public DbContentType getContentType()
	{
		return contentType;
	}

	public DbContentProperty getContentProperty()
	{
		return contentProperty;
	}

	public int getPropertyIndex()
	{
		return propertyIndex;
	}

	private DbContentType contentType;

	private DbContentProperty contentProperty;

	private int propertyIndex;
}
