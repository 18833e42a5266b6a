/*
 * Describes one property of a content type: its id, uuid, name, integer type code and description.
 * Types defines the eleven codes 0 to 10 and their count, and stringResourceKeys lists a resource
 * key per code in the same order. createPropertyDAO picks the DAO class for the code, persists it
 * with the content type's persistence manager and then copies the fields into it, while
 * assignFromDAO and assignFromDAOA read the fields back from either DAO family. One validate
 * overload checks the property on its own, and the other compares it with the property at the same
 * index of an expected content type.
 */
package com.lansadex.content.rdbms;

import com.lansadex.content.rdbms.dao.ContentTypeDAO;
import com.lansadex.content.rdbms.dao.property.BooleanPropertyDAO;
import com.lansadex.content.rdbms.dao.property.CollectionPropertyDAO;
import com.lansadex.content.rdbms.dao.property.ContentPropertyDAO;
import com.lansadex.content.rdbms.dao.property.ContentPropertyDAOA;
import com.lansadex.content.rdbms.dao.property.DAOPropertyTypes;
import com.lansadex.content.rdbms.dao.property.DatePropertyDAO;
import com.lansadex.content.rdbms.dao.property.DoublePropertyDAO;
import com.lansadex.content.rdbms.dao.property.EnumPropertyDAO;
import com.lansadex.content.rdbms.dao.property.FilePropertyDAO;
import com.lansadex.content.rdbms.dao.property.ImagePropertyDAO;
import com.lansadex.content.rdbms.dao.property.IntegerPropertyDAO;
import com.lansadex.content.rdbms.dao.property.ItemPropertyDAO;
import com.lansadex.content.rdbms.dao.property.LongTextPropertyDAO;
import com.lansadex.content.rdbms.dao.property.ShortTextPropertyDAO;
import com.lansadex.content.util.EnumNames;

public class DbContentProperty extends DbObject
{
	/**
	 * The codes run from 0 without gaps and follow the order of stringResourceKeys, so the keys
	 * array can be indexed by code; adding a type means extending both and raising length.
	 */
	public static class Types
	{
		public final static int SHORT_TEXT = 0;
		public final static int LONG_TEXT = 1; 
		public final static int INTEGER = 2;
		public final static int DATE = 3;
		public final static int IMAGE = 4;
		public final static int FILE = 5;
		public final static int ITEM_REF = 6;
		public final static int COLLECTION = 7;
		public final static int ENUMERATION = 8;
		public final static int BOOLEAN = 9;
		public final static int DOUBLE = 10;
		/**
		 * One past the highest code; validate rejects any code outside 0 to length - 1, so 11
		 * fails.
		 */
		public final static int length = 11; 

		/**
		 * The type names are shared from the DAO layer's DAOPropertyTypes rather than defined
		 * here.
		 */
		public final static EnumNames names = DAOPropertyTypes.names;
	}
	
	/**
	 * Starts at -1 until set by a constructor or read from a DAO; validate tests it with validId.
	 */
	public int propertyId = -1;
	
	public String uuid = null;
	
	/** The name of this property. */
	public String propertyName = "";
	
	/** The type of this property. */
	public int propertyType = -1;
	
	/** The description of this property */
	public String propertyDescription;
	
	/** The string resource keys for the property types. */
	static public final String stringResourceKeys[] =
		{
			"PropertyTypeShortText",
			"PropertyTypeLongText",
			"PropertyTypeInteger",
			"PropertyTypeDate",
			"PropertyTypeImage",
			"PropertyTypeFile",
			"PropertyTypeItemRef",
			"PropertyTypeCollection",
			"PropertyTypeEnumeration",
			"PropertyTypeBoolean",
			"PropertyTypeDouble",
		};
	
	public DbContentProperty()
	{
	}
	
	public DbContentProperty(int propertyId)
	{
		this.propertyId = propertyId;
	}
	
	/**
	 * Copies all five fields; the strings are immutable, so sharing them between the two objects
	 * is harmless.
	 */
	public DbContentProperty(DbContentProperty otherProperty)
	{
		propertyId = otherProperty.propertyId;
		uuid = otherProperty.uuid;
		propertyName = otherProperty.propertyName;
		propertyType = otherProperty.propertyType;
		propertyDescription = otherProperty.propertyDescription;
	}
	
	/**
	 * Chooses the DAO class from the type code, for example ITEM_REF (6) gives an ItemPropertyDAO.
	 * An unknown code throws before anything is persisted.
	 */
	public ContentPropertyDAO createPropertyDAO(ContentTypeDAO contentTypeDAO, DAOContext context) throws Exception
	{
		ContentPropertyDAO daoProperty = null;
		switch(propertyType)
		{
			case Types.SHORT_TEXT:
				daoProperty = new ShortTextPropertyDAO(propertyId);
				break;
				
			case Types.LONG_TEXT:
				daoProperty = new LongTextPropertyDAO(propertyId);
				break;
				
			case Types.INTEGER:
				daoProperty = new IntegerPropertyDAO(propertyId);
				break;
				
			case Types.DATE:
				daoProperty = new DatePropertyDAO(propertyId);
				break;
				
			case Types.IMAGE:
				daoProperty = new ImagePropertyDAO(propertyId);
				break;
				
			case Types.FILE:
				daoProperty = new FilePropertyDAO(propertyId);
				break;
				
			case Types.ITEM_REF:
				daoProperty = new ItemPropertyDAO(propertyId);
				break;
				
			case Types.COLLECTION:
				daoProperty = new CollectionPropertyDAO(propertyId);
				break;
				
			case Types.ENUMERATION:
				daoProperty = new EnumPropertyDAO(propertyId);
				break;
				
			case Types.BOOLEAN:
				daoProperty = new BooleanPropertyDAO(propertyId);
				break;
				
			case Types.DOUBLE:
				daoProperty = new DoublePropertyDAO(propertyId);
				break;
			default:
				throw new IllegalArgumentException("Invalid property type " + propertyType);
		}
		// The new DAO is registered with the content type DAO's persistence manager first, and
		// only then are its fields set.
		daoProperty.persist(contentTypeDAO.getPersistenceManager());
		assignToDAO(daoProperty, context);
		return daoProperty;
	}
	
	/**
	 * Only the description, name and uuid are written; the id goes in through the DAO constructor,
	 * and the type follows from which DAO class createPropertyDAO chose.
	 */
	public void assignToDAO(Object daoObject, DAOContext context) throws Exception
	{
		ContentPropertyDAO daoProperty = (ContentPropertyDAO) daoObject;
		daoProperty.setDescription(propertyDescription);
		daoProperty.setName(propertyName);
		daoProperty.setUuid(uuid);
	}

	/**
	 * Reads all five fields, including id and type, which assignToDAO never writes.
	 */
	public void assignFromDAO(Object daoObject, DAOContext context) throws Exception
	{
		ContentPropertyDAO daoProperty = (ContentPropertyDAO) daoObject;
		propertyId = daoProperty.getId();
		propertyType = daoProperty.getType();
		propertyDescription = daoProperty.getDescription();
		propertyName = daoProperty.getName();
		uuid = daoProperty.getUuid();
	}
	
	/**
	 * Same field copy as assignFromDAO, for the other DAO family.
	 */
	public void assignFromDAOA(Object daoObject, DAOContext context) throws Exception
	{
		ContentPropertyDAOA daoProperty = (ContentPropertyDAOA) daoObject;
		propertyId = daoProperty.getId();
		propertyType = daoProperty.getType();
		propertyDescription = daoProperty.getDescription();
		propertyName = daoProperty.getName();
		uuid = daoProperty.getUuid();
	}
	
	/**
	 * The content type and index appear only in the error messages. A name made only of spaces
	 * fails the trimmed-length check.
	 */
	public void validate(DbContentType dbContentType, int index) throws IllegalArgumentException
	{
		if (!validId(propertyId))
		{
			throw new IllegalArgumentException("Invalid propertyId: index=" + index + ", contentType=" + dbContentType);	
		}
		if (propertyName == null)
		{
			throw new IllegalArgumentException("propertyName is null: index=" + index + ", contentType=" + dbContentType);	
		}
		if (propertyName.trim().length() == 0)
		{
			throw new IllegalArgumentException("propertyName is empty: index=" + index + ", contentType=" + dbContentType);	
		}
		if (propertyType < 0 || propertyType >= Types.length)
		{
			throw new IllegalArgumentException("Invalid propertyType: index=" + index + ", contentType=" + dbContentType);	
		}
	}
	
	public void validate(DbContentType dbContentType, DbContentType dbContentTypeExpected, int index) throws IllegalArgumentException
	{
		// Looks up the expected property at the same index, so both types must list their
		// properties in the same order. Id, uuid, type and description are compared; the name is
		// not among them.
		DbContentProperty expectedProperty = (DbContentProperty) dbContentTypeExpected.properties.get(index);
		if (propertyId != expectedProperty.propertyId)
		{
			throw new IllegalArgumentException("propertyId != expected.propertyId: index=" + index + ", contentType=" + dbContentType + ", expectedType=" + dbContentTypeExpected);
		}
		if (!equal(uuid, expectedProperty.uuid))
		{
			throw new IllegalArgumentException("uuid != expected.uuid: index=" + index + ", contentType=" + dbContentType + ", expectedType=" + dbContentTypeExpected);
		}
		if (propertyType != expectedProperty.propertyType)
		{
			throw new IllegalArgumentException("propertyType != expected.propertyType: index=" + index + ", contentType=" + dbContentType + ", expectedType=" + dbContentTypeExpected);
		}
		if (!equal(propertyDescription, expectedProperty.propertyDescription))
		{
			throw new IllegalArgumentException("propertyDescription != expected.propertyDescription: index=" + index + ", contentType=" + dbContentType + ", expectedType=" + dbContentTypeExpected);
		}
	}
}
