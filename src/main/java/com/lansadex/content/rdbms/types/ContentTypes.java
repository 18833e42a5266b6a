/*
 * Supplies the content-type DAO and value classes to the shared directory-content code and deletes
 * a type in stages. The first Operation removes the type's files and marks it deleted. The next
 * ones delete its items in batches of twenty, each batch in its own Operation. A last Operation
 * deletes the type record, and deleting a single archived version throws.
 */
package com.lansadex.content.rdbms.types;

import com.lansadex.content.data.error.DataException;
import com.lansadex.content.rdbms.DbContentType;
import com.lansadex.content.rdbms.DbDirectoryContent;
import com.lansadex.content.rdbms.DbDirectoryItem;
import com.lansadex.content.rdbms.RdbmsContentTypes;
import com.lansadex.content.rdbms.dao.ContentItemDAO;
import com.lansadex.content.rdbms.dao.ContentTypeDAO;
import com.lansadex.content.rdbms.dao.ContentTypeDAOA;
import com.lansadex.content.rdbms.dao.DAOInitialize;
import com.lansadex.content.rdbms.dao.DirectoryContentDAO;
import com.lansadex.content.rdbms.dao.DirectoryContentDAOA;
import com.lansadex.content.rdbms.files.Files;

import java.util.Collection;
import java.util.Iterator;

import javax.jdo.Query;

public final class ContentTypes extends DirectoryContent implements RdbmsContentTypes
{
	public int getDirectoryType()
	{
		return DbDirectoryItem.Types.CONTENT_TYPE;
	}
	
	public DirectoryContentDAO newDirectoryObject(int idValue)
	{
		return new ContentTypeDAO(idValue);
	}
	
	public DbDirectoryContent newDirectoryValue()
	{
		return new DbContentType();
	}
	
	public DirectoryContentDAOA newArchivedDirectoryObject(int idValue, int latestVersion)
	{
		return new ContentTypeDAOA(idValue, latestVersion);
	}
	
	public void delete(final int typeId) throws DataException
	{
		// mark the type deleted
		new Operation()
		{
			protected Object execute(Object arg) throws Exception
			{
				Files.getInstance().deleteContentTypeFiles(typeId);
				ContentTypeDAO dao = ContentTypeDAO.get(pm, typeId);
				dao.load();
				dao.setMarkedDeleted();
				return null;
			}
		}
		.run(null);
		
		// Each pass reruns the query and deletes at most 20 items, relying on deleted items
		// dropping out of the next pass. A type with 45 items takes three passes: 20, 20, then 5,
		// with the last returning false.
		int BATCH_SIZE = 20;
		ContentItems contentItems = (ContentItems)getBase().getContentItems();
		
		// delete the type's items in batches, one operation per batch
		while(((Boolean)new Operation()
		{
			protected Object execute(Object arg) throws Exception
			{
				Query query = pm.newQuery(ContentItemDAO.class);
				query.declareParameters("int typeId");
				query.setFilter("contentType.directoryItem.id == typeId");
				Collection result = (Collection)query.execute(new Integer(typeId));
				Iterator iterator = result.iterator();
				
				for(int count=0; count < BATCH_SIZE && iterator.hasNext(); count++)
				{
					ContentItemDAO item = (ContentItemDAO)iterator.next();
					// Loads each item without the marked-deleted check, since its type was marked
					// deleted in the first step.
					item.load(DAOInitialize.DONT_CHECK_MARKED_DELETED);
					item.delete();
				}
				// Returns only the Boolean constants, so the identity test against Boolean.TRUE
				// below holds exactly while items remain after this batch and the empty loop body
				// runs again.
				return iterator.hasNext() ? Boolean.TRUE : Boolean.FALSE;
			}
		}.run(null))
		== Boolean.TRUE)
		{
			;
		}
		
		// finally delete the type itself
		new Operation()
		{
			protected Object execute( Object arg ) throws Exception
			{
				ContentTypeDAO dao = ContentTypeDAO.get(pm, typeId);
				dao.load(DAOInitialize.DONT_CHECK_MARKED_DELETED);
				dao.delete();
				return null;
			}
		}
		.run(null);
	}
	
	public void delete(int itemId, int version) throws DataException
	{
		// Archived versions of a type cannot be deleted one at a time, so every call throws.
		throw new UnsupportedOperationException();
	}
}
