/*
 * Maps a content item between its in-memory form, a content type plus a list of values kept
 * parallel to that type's properties, and two DAO families. assignToDAO writes each value into the
 * DAO value slot at the same index, and assignFromDAO and assignFromDAOA rebuild the type first
 * and then the values from the DAO. itemRefIterator walks properties and values in lockstep to
 * yield item-reference values, including the entries inside collection values. validate checks the
 * parallel-list rule before passing the type and the values on to their own checks.
 */
package com.lansadex.content.rdbms;

import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.rdbms.dao.ContentItemDAO;
import com.lansadex.content.rdbms.dao.ContentItemDAOA;
import com.lansadex.content.rdbms.dao.ContentTypeDAO;
import com.lansadex.content.rdbms.dao.ContentTypeDAOA;
import com.lansadex.content.rdbms.dao.FileDAO;
import com.lansadex.content.rdbms.dao.property.CollectionValueDAOA;
import com.lansadex.content.rdbms.dao.property.ContentValueDAO;
import com.lansadex.content.rdbms.dao.property.ContentValueDAOA;
import com.lansadex.content.rdbms.dao.property.EnumValueDAOA;
import com.lansadex.content.rdbms.dao.property.FileValueDAO;
import com.lansadex.content.rdbms.dao.property.FileValueDAOA;
import com.lansadex.content.rdbms.dao.property.ImageValueDAOA;
import com.lansadex.content.rdbms.dao.property.ItemValueDAOA;
import com.lansadex.content.rdbms.files.Files;
import com.lansadex.content.rdbms.properties.ContentProperties;
import com.lansadex.content.rdbms.properties.ContentProperty;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DbContentItem extends DbDirectoryContent
{
	private static Log log = LogFactory.getLog(DbContentItem.class);
	/**
	 * The content type for this content item.
	 */
	public DbContentType contentType;
	
	/** The values for this item.
	 * Must have the same order and length as contentType.properties
	 */
	public List values;
	
	public DbContentItem()
	{
		this(-1, new DbContentType());
	}
	public DbContentItem(int id, DbContentType contentType)
	{
		// Passes the content type's directory id to the base; validate later requires
		// directoryItem.itemMetaId to equal this same id.
		super(id, DbDirectoryItem.Types.CONTENT_ITEM, contentType.directoryItem.directoryId);
		this.contentType = contentType;
		values = new ArrayList();
	}
	
	/**
	 * The given list is stored as the values field itself, so later changes the caller makes to
	 * that list show up in this item.
	 */
	public DbContentItem(DbDirectoryItem directoryItem, DbContentType contentType, List values)
	{
		this.directoryItem = directoryItem;
		this.contentType = contentType;
		this.values = values;
	}
	

	/**
	 * Returns an iterator over the DbItemRef objects assigned to a content item.
	 * This method finds simple DbItemRef properties as well as ItemRef properties within Collections.
	 */
	public Iterator itemRefIterator()
	{
		// Keeps one element of lookahead: next holds the value the following next() call returns,
		// and more says whether such a value exists. For properties [SHORT_TEXT, ITEM_REF r,
		// COLLECTION {a, b}], priming stops at r; the calls then return r, a and b, and after b
		// more is false.
		return new Iterator()
		{
			public boolean hasNext()
			{
				return more;
			}

			public Object next()
			{
				Object result = next;
				// While a collection iterator is still open, more starts as true, so the scan loop
				// is skipped and the next collection element is taken below.
				more = collection != null;
				// Advances types and values together, which only lines up because values has the
				// same order and length as contentType.properties. An ITEM_REF whose value is null
				// is still yielded as null.
				while (propertyTypes.hasNext() && !more)
				{
					DbContentProperty propertyType = (DbContentProperty) propertyTypes.next();
					Object propertyValue = propertyValues.next();
					if (propertyType.propertyType == DbContentProperty.Types.ITEM_REF)
					{
						next = propertyValue;
						more = true;
					}
					else if (propertyType.propertyType == DbContentProperty.Types.COLLECTION && propertyValue != null)
					{
						// An empty or null collection produces nothing: collection is reset to
						// null and the scan goes on to the next property.
						collection = ((DbCollection) propertyValue).items.iterator();
						more = collection.hasNext();
						if (!more)
						{
							collection = null;
						}
					}
				}
				// The element is fetched here so that collection is cleared as soon as its last
				// element is taken, letting the following call resume the property scan.
				if (collection != null)
				{
					next = collection.next();
					if (!collection.hasNext())
					{
						collection = null;
					}
				}
				return result;
			}

			public void remove()
			{
				throw new ContentRuntimeException("Remove is not supported");
			}

			// more and next are the lookahead state; collection is non-null only while elements of
			// a collection value remain.
			private boolean more = false;
			private Object next = null;
			private Iterator propertyTypes = null;
			private Iterator propertyValues = null;
			private Iterator collection = null;

			{
				// If the type, its properties or the values are missing, no priming happens and
				// more stays false, so the iterator is empty.
				if (contentType != null && contentType.properties != null && values != null)
				{
					propertyTypes = contentType.properties.iterator();
					propertyValues = values.iterator();
					// Priming call that loads the first element into next; the null it returns is
					// discarded.
					next();
				}
			}
		};
	}

	/**
	 * Writes the base fields, then the content type id, then each value into DAO slot i. This
	 * relies on the DAO's value slots being in the same order as values.
	 */
	public void assignToDAO(Object dao, DAOContext context) throws Exception
	{
		super.assignToDAO(dao, context);
		ContentItemDAO contentItemDAO = (ContentItemDAO) dao;
		contentItemDAO.setContentType(contentType.directoryItem.directoryId);
		ContentItemDAO.Values daoValues = contentItemDAO.getValues();
		for (int i = 0; i < values.size(); i++)
		{
			Object value = values.get(i);
			ContentValueDAO daoValue = daoValues.getAt(i);
			if (value == null)
			{
				// Clearing a file property also deletes the stored file through Files before the
				// slot is nulled.
				if (daoValue instanceof FileValueDAO)
				{
					deleteFile((FileValueDAO) daoValue);
				}
				daoValue.setValue(null);
			}
			else
			{
				// DbObject values write themselves into the slot through their own assignToDAO;
				// other values are stored as they are.
				if (value instanceof DbObject)
				{
					DbObject object = (DbObject) value;
					object.assignToDAO(daoValue, context);
				}
				else
				{
					daoValue.setValue(value);
				}
			}
		}
	}
	
	/**
	 * Does nothing when the slot holds no file; otherwise it deletes the file by its id and
	 * empties the slot.
	 */
	private static void deleteFile(FileValueDAO dao) throws Exception
	{
		FileDAO file = (FileDAO) dao.getValue();
		if(file != null)
		{
			int fileId = file.getId();
			Files.getInstance().deleteFile(fileId);
			dao.setValue(null);
		}
	}

	public void assignFromDAO(Object dao, DAOContext context) throws Exception
	{
		ContentItemDAO contentItemDAO = (ContentItemDAO) dao;
		ContentTypeDAO contentTypeDAO = contentItemDAO.getContentType();
		// An existing content type object is filled in place rather than replaced. The type is
		// loaded before the values.
		if (contentType == null)
		{
			contentType = new DbContentType();
		}
		contentType.assignFromDAO(contentTypeDAO, context);
		assignContentItem(contentItemDAO, context);
	}
	
	/**
	 * Assigns the properties coming from a content item but
	 * not a content type.
	 */
	public void assignContentItem(Object dao, DAOContext context) throws Exception
	{
		// The values are read before the base fields are assigned; the content type field is left
		// untouched.
		ContentItemDAO contentItemDAO = (ContentItemDAO) dao;
		values = getValues(contentItemDAO, context);
		super.assignFromDAO(dao, context);
		if (log.isDebugEnabled())
		{
			log.debug("content item " + contentItemDAO.getId()
				+ " revision = " + contentItemDAO.getRevision(true));
		}
	}

	private List getValues(ContentItemDAO contentItemDAO, DAOContext context) throws Exception
	{
		ContentTypeDAO contentTypeDAO = contentItemDAO.getContentType();
		// The loop is driven by the properties ContentProperties derives from the DAO's type, not
		// by contentType.properties. Each property turns its own slot into a value.
		ContentProperty[] contentProperties = ContentProperties.getProperties(contentTypeDAO);
		ContentItemDAO.Values daoValues = contentItemDAO.getValues();
		List values = new ArrayList();
		for (int i = 0 ; i < contentProperties.length; i++)
		{
			ContentValueDAO daoValue = daoValues.getAt(i);
			ContentProperty contentProperty = contentProperties[i];
			Object value = contentProperty.getValue(daoValue, context);
			values.add(value);
		}
		return values;
	}
	
	/**
	 * Reads base fields, then the type, then one DAO value per property through a single iterator,
	 * so a value is consumed even when it maps to null.
	 */
	public void assignFromDAOA(Object dao, DAOContext context) throws Exception
	{
		super.assignFromDAOA(dao, context);
		ContentItemDAOA contentItemDAO = (ContentItemDAOA) dao;
		ContentTypeDAOA contentTypeDAO = contentItemDAO.getContentType();
		if (contentType == null)
		{
			contentType = new DbContentType();
		}
		contentType.assignFromDAOA(contentTypeDAO, context);

		ContentItemDAOA.Values daoValues = contentItemDAO.getValues();
		values = new ArrayList();
		ContentItemDAOA.Values.Iterator valuesIterator = daoValues.iterator();
		List properties = contentType.properties;
		for (int i = 0 ; i < properties.size(); i++)
		{
			DbContentProperty property = (DbContentProperty) properties.get(i);
			ContentValueDAOA valueDAO = valuesIterator.next();
			Object value = null;
			switch(property.propertyType)
			{
				case DbContentProperty.Types.COLLECTION:
				{
					// Collections and enumerations always get a value object, even when nothing is
					// stored.
					value = new DbCollection();
					DbCollection dbCollection = (DbCollection) value;
					dbCollection.assignFromDAOA((CollectionValueDAOA) valueDAO, context);
					break;
				}
				case DbContentProperty.Types.ENUMERATION:
				{
					value = new DbEnumerationProperty.Value();
					DbEnumerationProperty.Value dbEnumerationValue =
						(DbEnumerationProperty.Value) value;
					dbEnumerationValue.assignFromDAOA((EnumValueDAOA) valueDAO, context);
					break;
				}
				case DbContentProperty.Types.FILE:
				{
					// Files and images stay null when nothing is stored.
					if(valueDAO.getValue() != null)
					{
						value = new DbFile();
						DbFile dbFile = (DbFile) value;
						dbFile.assignFromDAOA((FileValueDAOA) valueDAO, context);
					}
					break;
				}
				case DbContentProperty.Types.IMAGE:
				{
					if(valueDAO.getValue() != null)
					{
						value = new DbImage();
						DbImage dbImage = (DbImage) value;
						dbImage.assignFromDAOA((ImageValueDAOA) valueDAO, context);
					}
					break;
				}
				case DbContentProperty.Types.ITEM_REF:
				{
					// The stored value is treated as a List; a null or empty list leaves the value
					// null, so an empty reference reads back as null.
					if(valueDAO.getValue() != null && ((List)valueDAO.getValue()).size() != 0)
					{
						value = new DbItemRef();
						DbItemRef dbItemRef = (DbItemRef) value;
						dbItemRef.assignFromDAOA((ItemValueDAOA) valueDAO, context);
					}
					break;
				}
				default:
					// Text, number, date and boolean types keep the DAO's raw value.
					value = valueDAO.getValue();
					break;
			}
			values.add(value);
		}
	}

	public void validate() throws IllegalArgumentException
	{
		// When VALIDATE is off, no check runs at all.
		if (!VALIDATE)
		{
			return;
		}
		super.validate();
		if (contentType == null)
		{
			throw new IllegalArgumentException("contentType = null: this=" + this);
		}
		if (directoryItem.itemMetaId != contentType.directoryItem.directoryId)
		{
			throw new IllegalArgumentException("directoryItem.itemMetaId != contentType.directoryItem.directoryId: this=" + this);
		}
		if (directoryItem.itemMetaId != contentType.directoryItem.directoryId)
		{
			throw new IllegalArgumentException("directoryItem.itemMetaId != contentType.directoryItem.directoryId: this=" + this);
		}
		if (directoryItem.itemType != DbDirectoryItem.Types.CONTENT_ITEM)
		{
			throw new IllegalArgumentException("directoryItem.itemType != DbDirectoryItem.Types.CONTENT_ITEM: this=" + this);
		}
		if (values == null)
		{
			throw new IllegalArgumentException("values == null: this=" + this);
		}
		// Enforces the parallel-list rule that itemRefIterator, assignToDAO and ContentProperties
		// depend on.
		if (values.size() != contentType.properties.size())
		{
			throw new IllegalArgumentException("values.size() != contentType.properties.size(): this=" + this);
		}
		
		// Check the type
		contentType.validate();
		
		// Check child properties
		ContentProperties.validate(this);
	}
	
	/**
	 * This will validate the properties of this object as well as 
	 * the properties' values.
	 */
	public void validate(DbObject expectedObject) throws IllegalArgumentException
	{
		super.validate(expectedObject);
		// A non-DbContentItem argument fails with ClassCastException here. The type is compared
		// before the values.
		DbContentItem expectedContentItem = (DbContentItem) expectedObject;
		
		// Check the content type against the expected one
		contentType.validate(expectedContentItem.contentType);
		
		// Finally check the values
		ContentProperties.validate(this, expectedContentItem);
	}
	
	/**
	 * This will validate the values of this object relative to the passed object.
	 */
	public void validateValues(DbContentItem expectedObject) throws IllegalArgumentException
	{
		// Compares only the values; the content type and the base fields are not checked.
		ContentProperties.validate(this, expectedObject);
	}
}
