/*
 * Reports an invalid value held by a content item for one property of its content type. The item
 * name, type name, property name and index text become the four message parameters, and the
 * objects and index stay available through getters.
 */
package com.lansadex.content.data.error;

import com.lansadex.content.rdbms.DbContentItem;
import com.lansadex.content.rdbms.DbContentProperty;
import com.lansadex.content.rdbms.DbContentType;

public class DataPropertyValueException extends DataInvalidPropertyException
{
	public DataPropertyValueException(String debugMessage, DbContentItem contentItem,
			DbContentType contentType,
			int propertyIndex)
	{
		super(debugMessage, "DataPropertyValue", null, propertyIndex);

		// The property is found by index in the type's properties list, so propertyIndex must be
		// valid for that list.
		DbContentProperty prop = (DbContentProperty) contentType.properties.get(propertyIndex);
		params = new String[4];
		params[0] = contentItem.directoryItem.itemName;
		params[1] = contentType.directoryItem.itemName;
		params[2] = prop.propertyName;
		// The index is stored as text, so index 2 becomes "2".
		params[3] = Integer.toString(propertyIndex);
		
		this.contentItem = contentItem;
		this.contentType = contentType;
		this.contentProperty = prop;
		this.propertyIndex = propertyIndex;
	}

	public DbContentItem getContentItem()
	{
		return contentItem;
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

	private DbContentItem contentItem;
	private DbContentType contentType;
	
	private DbContentProperty contentProperty;
	private int propertyIndex;
}
