/*
 * Base for database objects backed by a DbDirectoryItem, which every constructor either creates or
 * takes over. Equality and hash code depend only on the directory id, and the three DAO transfer
 * methods hand the DAO's own directory item to the matching method of directoryItem. Validation
 * checks that the item exists and then validates it.
 */
package com.lansadex.content.rdbms;

import com.lansadex.content.rdbms.dao.DirectoryContentDAO;
import com.lansadex.content.rdbms.dao.DirectoryContentDAOA;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class DbDirectoryContent extends DbObject
{
	private static Log	log		= LogFactory.getLog(DbDirectoryContent.class);

	public DbDirectoryItem	directoryItem;

	protected DbDirectoryContent()
	{
		directoryItem = new DbDirectoryItem();
	}
	
	protected DbDirectoryContent(int directoryId)
	{
		directoryItem = new DbDirectoryItem(directoryId);
	}

	protected DbDirectoryContent(int directoryId, int itemType)
	{
		directoryItem = new DbDirectoryItem(directoryId, itemType);
	}

	protected DbDirectoryContent(int directoryId, int itemType, int metaId)
	{
		directoryItem = new DbDirectoryItem(directoryId, itemType, metaId);
	}

	protected DbDirectoryContent(DbDirectoryItem directoryItem)
	{
		this.directoryItem = directoryItem;
	}

	/**
	 * Two instances with the same directory id are equal and hash alike, even when they are of
	 * different subclasses or both still hold the -1 that DbContentType's no-arg constructor
	 * leaves.
	 */
	public int hashCode()
	{
		return directoryItem.directoryId;
	}

	public boolean equals(Object object)
	{
		if(!(object instanceof DbDirectoryContent))
			return false;
			
		return ((DbDirectoryContent) object).directoryItem.directoryId == this.directoryItem.directoryId;
	}

	/**
	 * The DAO must implement DirectoryContentDAO; subclasses call this first and then cast the
	 * same object to their own DAO type.
	 */
	public void assignToDAO(Object object, DbObject.DAOContext context) throws Exception
	{
		directoryItem.assignToDAO(((DirectoryContentDAO) object).getDirectoryItem(), context);
	}

	public void assignFromDAO(Object object, DbObject.DAOContext context) throws Exception
	{
		directoryItem.assignFromDAO(((DirectoryContentDAO) object).getDirectoryItem(), context);
	}

	public void assignFromDAOA(Object object, DbObject.DAOContext context) throws Exception
	{
		directoryItem.assignFromDAOA(((DirectoryContentDAOA) object).getDirectoryItem(), context);
	}

	public void validate() throws IllegalArgumentException
	{
		if (!VALIDATE) return;

		if (directoryItem == null) throw new IllegalArgumentException("directoryItem = null: this=" + this);

		directoryItem.validate();
	}

	/**
	 * The cast throws ClassCastException unless object is a DbDirectoryContent.
	 */
	public void validate(DbObject object) throws IllegalArgumentException
	{
		super.validate(object);
		directoryItem.validate(((DbDirectoryContent) object).directoryItem);
	}
}
