/*
 * Builds a property-conversion error whose four inherited params name the target content type, the
 * property, and the localized names of the old and new property types. A type code outside the
 * stringResourceKeys table keeps the "<Undefined>" placeholder instead of a name. The first
 * constructor also keeps the old and new type and property objects for the getters. The second
 * takes only raw type codes.
 */
package com.lansadex.content.data.error;

import com.lansadex.content.StringResource;
import com.lansadex.content.rdbms.DbContentProperty;
import com.lansadex.content.rdbms.DbContentType;

public class DataPropertyConversionException extends DataInvalidPropertyException
{
	/**
	 * Slots 0 and 1 come from the updated type and property. Slots 2 and 3 name the existing and
	 * the updated property type.
	 */
	public DataPropertyConversionException(DbContentType fromContentType,
			DbContentProperty fromContentProperty, DbContentType toContentType,
			DbContentProperty toContentProperty, int propertyIndex)
	{
		super(null, "DataPropertyConversionError", null, propertyIndex);
		params = new String[4];
		params[0] = toContentType.directoryItem.itemName;
		params[1] = toContentProperty.propertyName;
		
		params[2] = "<Undefined>";
		params[3] = "<Undefined>";
		
		// A negative or too-large code would index past the key table, so it keeps the
		// placeholder. For example, with 5 keys, code 5 stays "<Undefined>".
		if (fromContentProperty.propertyType >= 0 
				&& fromContentProperty.propertyType < DbContentProperty.stringResourceKeys.length)
		{
			params[2] = StringResource.get(DbContentProperty.stringResourceKeys[fromContentProperty.propertyType]);
		}
		if (toContentProperty.propertyType >= 0
				&& toContentProperty.propertyType < DbContentProperty.stringResourceKeys.length)
		{
			params[3] = StringResource.get(DbContentProperty.stringResourceKeys[toContentProperty.propertyType]);
		}
		
		this.fromContentType = fromContentType;
		this.fromContentProperty = fromContentProperty;
		this.toContentType = toContentType;
		this.toContentProperty = toContentProperty;
	}
	
	/**
	 * The property name is looked up by index in the content type's properties list, so
	 * propertyIndex must be in range for that list. The four object fields are not set here, so
	 * the getters return null.
	 */
	public DataPropertyConversionException(int fromPropertyType, int toPropertyType, DbContentType contentType,
			int propertyIndex)
	{
		super(null, "DataPropertyConversionError", null, propertyIndex);

		params = new String[4];
		params[0] = contentType.directoryItem.itemName;
		params[1] = ((DbContentProperty) contentType.properties.get(
				propertyIndex)).propertyName;
		params[2] = "<Undefined>";
		params[3] = "<Undefined>";

		if (fromPropertyType >= 0 
				&& fromPropertyType < DbContentProperty.stringResourceKeys.length)
		{
			params[2] = StringResource.get(DbContentProperty.stringResourceKeys[fromPropertyType]);
		}
		if (toPropertyType >= 0 
				&& toPropertyType < DbContentProperty.stringResourceKeys.length)
		{
			params[3] = StringResource.get(DbContentProperty.stringResourceKeys[toPropertyType]);
		}
	}

	public DbContentType getExistingContentType()
	{
		return fromContentType;
	}
	
	public DbContentProperty getExistingContentProperty()
	{
		return fromContentProperty;
	}
	
	public DbContentType getUpdatedContentType()
	{
		return toContentType;
	}
	
	public DbContentProperty getUpdatedContentProperty()
	{
		return toContentProperty;
	}
	
	
	/**
	 * Set only by the first constructor.
	 */
	private DbContentType fromContentType;
	private DbContentProperty fromContentProperty;
	private DbContentType toContentType;
	private DbContentProperty toContentProperty;
}
