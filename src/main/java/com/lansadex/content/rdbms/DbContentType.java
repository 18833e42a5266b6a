/*
 * Maps a content type between its in-memory form and its ContentTypeDAO/ContentTypeDAOA records: a
 * directory item handled by the superclass, an ordered list of DbContentProperty objects and an
 * optional default content item. assignToDAO first lets the superclass write the directory item,
 * then matches each property against the DAO's existing properties by id, replaces the DAO's
 * property set, deletes files of the dropped properties and finally syncs the default item.
 * assignFromDAO and assignFromDAOA rebuild properties from the DAO, choosing DbEnumerationProperty
 * for enumeration types, and only assignFromDAO restores the default item. validate checks the
 * directory item fields and then hands the type to ContentProperties.
 */
package com.lansadex.content.rdbms;

import com.lansadex.content.data.error.DataPropertyConversionException;
import com.lansadex.content.rdbms.dao.ContentItemDAO;
import com.lansadex.content.rdbms.dao.ContentTypeDAO;
import com.lansadex.content.rdbms.dao.ContentTypeDAOA;
import com.lansadex.content.rdbms.dao.property.ContentPropertyDAO;
import com.lansadex.content.rdbms.dao.property.ContentPropertyDAOA;
import com.lansadex.content.rdbms.dao.property.DAOPropertyConvertability;
import com.lansadex.content.rdbms.files.Files;
import com.lansadex.content.rdbms.properties.ContentProperties;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
* Represents Content Type object in DB.
*/
public class DbContentType extends DbDirectoryContent
{
	private static final Log log			= LogFactory.getLog(DbContentType.class);

	/**
	 * Holds DbContentProperty elements, as the cast in assignToDAO requires; their order is the
	 * order handed to the DAO's property set.
	 */
	public List				properties;

	/**
	 * Null means the type has no default item, and assignToDAO then clears the DAO's default item
	 * as well.
	 */
	public DbContentItem	defaultItem		= null;

	/**
	 * Constructs Content Type object with no directory id
	 */
	public DbContentType()
	{
		// -1 stands for a directory id that has not been assigned yet.
		this(-1);
	}

	/**
	 * Constructs Content Type object with set directory id
	 * 
	 * @param directoryId
	 *            id of the directory item
	 */
	public DbContentType(int directoryId)
	{
		super(directoryId, DbDirectoryItem.Types.CONTENT_TYPE);

		this.properties = new ArrayList();
	}

	/**
	 * Keeps the given directory item and list references as they are, so later changes to that
	 * list show in this object.
	 */
	public DbContentType(DbDirectoryItem directoryItem, List properties)
	{
		super(directoryItem);

		this.properties = properties;
	}

	public void assignToDAO(Object object, DbObject.DAOContext context) throws Exception
	{
		super.assignToDAO(object, context);

		ContentTypeDAO dao = (ContentTypeDAO) object;

		ContentTypeDAO.Properties oldProperties = dao.getProperties();
		List newProperties = new ArrayList();

		// Each property is matched to a stored DAO property by propertyId, and the DAO that
		// results, reused or new, goes into newProperties in the same order.
		for (int i = 0; i < this.properties.size(); ++i)
		{
			DbContentProperty property = (DbContentProperty) this.properties.get(i);
			ContentPropertyDAO oldProperty = oldProperties.getProperty(property.propertyId);
			// if we have a property with the same id
			if (oldProperty != null)
			{
				if (property.propertyType != oldProperty.getType())
				{
					// A type change is checked against the conversion capability flags; when the
					// bit tested below is set, the change is refused with the old type, the new
					// type, this object and the property index.
					int allowedConvertions = DAOPropertyConvertability.getConversionCapability(
							property.propertyType, oldProperty.getType());

					// if illegal data type conversion
					if ((allowedConvertions & 2) != 0)
						throw new DataPropertyConversionException(oldProperty.getType(), property.propertyType, this, i);

					if (log.isDebugEnabled()) log.debug("converting " + oldProperty.getType() + " to " + property.propertyType);

					// For an allowed type change the old DAO is deleted and a new one is created
					// from this property instead of being updated in place.
					oldProperties.deleteProperty(oldProperty);
					oldProperty = property.createPropertyDAO(dao, context);
				}
				else
				{
					if (log.isDebugEnabled()) log.debug("propertyDAO " + property.propertyName + " exists, will update.");
					// Load the stored state before overwriting it with this property's fields.
					oldProperty.load();
					property.assignToDAO(oldProperty, context);
				}
			}
			else
			{
				if (log.isDebugEnabled()) log.debug("propertyDAO has type " + property.propertyType + DbContentProperty.Types.names.getName(property.propertyType) + " its name " + property.propertyName + " does not exist, will be added.");
				// No stored property has this id, so a new DAO is created for it.
				oldProperty = property.createPropertyDAO(dao, context);
			}
			newProperties.add(oldProperty);
		}

		// Replaces the DAO's properties with newProperties; each entry of the returned array is
		// passed to Files to remove the files kept for that property.
		int[] deletedProperties = oldProperties.setProperites(newProperties);
		for (int i = 0; i < deletedProperties.length; ++i)
		{
			if (log.isDebugEnabled()) log.debug("property " + deletedProperties[i] + " is deleted, going to delete its file if there is any.");
			Files.getInstance().deletePropertyTypeFiles(deletedProperties[i]);
		}

		// Default item
		ContentItemDAO defaultItemDAO = dao.getDefaultItem();
		if (defaultItem != null)
		{
			if (defaultItemDAO == null)
			{
				// With no stored default item, a new ContentItemDAO is built from the default
				// item's directory id, persisted through the type DAO's persistence manager and
				// attached before its values are written.
				defaultItemDAO = new ContentItemDAO(defaultItem.directoryItem.directoryId);
				defaultItemDAO.persist(dao.getPersistenceManager());

				dao.setDefaultItem(defaultItemDAO);
				defaultItem.assignToDAO(defaultItemDAO, context);
			}
			else
			{
				defaultItemDAO.load();
				// An existing default item is loaded and only overwritten when it holds as many
				// values as the in-memory default item; otherwise it stays as stored.
				if (defaultItem.values.size() == defaultItemDAO.getValues().size())
				{
					defaultItem.assignToDAO(defaultItemDAO, context);
				}
			}
		}
		else
		{
			dao.setDefaultItem(null);
		}
	}

	public void assignFromDAO(Object object, DbObject.DAOContext context) throws Exception
	{
		super.assignFromDAO(object, context);

		ContentTypeDAO dao = (ContentTypeDAO) object;

		ContentTypeDAO.Properties daos = dao.getProperties();

		// Appends one converted property per DAO property, in iterator order, to properties
		// without clearing that list first.
		for (ContentTypeDAO.Properties.Iterator i = daos.iterator(); i.hasNext();)
		{
			ContentPropertyDAO propertyDAO = i.next();
			DbContentProperty property = null;

			// an enumeration property
			if (propertyDAO.getType() == DbContentProperty.Types.ENUMERATION)
				property = new DbEnumerationProperty();
			else
				property = new DbContentProperty();

			property.assignFromDAO(propertyDAO, context);
			properties.add(property);
		}

		// Default item
		if (dao.getDefaultItem() != null)
		{
			// An existing defaultItem object is reused, and its contentType is pointed back at
			// this type before the stored item is copied in.
			if (defaultItem == null)
				defaultItem = new DbContentItem();

			defaultItem.contentType = this;
			defaultItem.assignContentItem(dao.getDefaultItem(), context);
		}
		else
		{
			defaultItem = null;
		}
	}

	/**
	 * Rebuilds properties the same way as assignFromDAO but from the DAOA form, and leaves the
	 * default item untouched.
	 */
	public void assignFromDAOA(Object object, DbObject.DAOContext context) throws Exception
	{
		super.assignFromDAOA(object, context);

		ContentTypeDAOA dao = (ContentTypeDAOA) object;

		ContentTypeDAOA.Properties daos = dao.getProperties();

		for (ContentTypeDAOA.Properties.Iterator i = daos.iterator(); i.hasNext();)
		{
			ContentPropertyDAOA propertyDAO = i.next();
			DbContentProperty property = null;

			// an enumeration property
			if (propertyDAO.getType() == DbContentProperty.Types.ENUMERATION)
				property = new DbEnumerationProperty();
			else
				property = new DbContentProperty();

			property.assignFromDAOA(propertyDAO, context);
			properties.add(property);
		}
	}

	public void validate() throws IllegalArgumentException
	{
		// When VALIDATE is off no checks run, the superclass ones included.
		if (!VALIDATE) return;

		super.validate();

		// A content type's directory item must carry no meta id (-1) and the CONTENT_TYPE item
		// type.
		if (directoryItem.itemMetaId != -1) throw new IllegalArgumentException("directoryItem.itemMetaId != -1: this=" + this);
		if (directoryItem.itemType != DbDirectoryItem.Types.CONTENT_TYPE) throw new IllegalArgumentException("directoryItem.itemType != DbDirectoryItem.Types.CONTENT_TYPE: this=" + this);
		if (properties == null) throw new IllegalArgumentException("properties == null: this=" + this);

		ContentProperties.validate(this);
	}

	/**
	 * The superclass compares the directory items, and the cast then throws ClassCastException
	 * unless object is a DbContentType; both types are passed to ContentProperties.validate.
	 */
	public void validate(DbObject object) throws IllegalArgumentException
	{
		super.validate(object);
		ContentProperties.validate(this, (DbContentType) object);
	}
}
