/*
 * Holds a reference to one directory item by id, with -1 standing for no reference. The stored
 * form is a list of at most one Integer id. The archived form is a list of item DAOs, of which
 * only the first entry is used, and only when it is live.
 */
package com.lansadex.content.rdbms;

import com.lansadex.content.rdbms.dao.DirectoryItemDAO;
import com.lansadex.content.rdbms.dao.property.ItemValueDAO;
import com.lansadex.content.rdbms.dao.property.ItemValueDAOA;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DbItemRef extends DbObject
{
	public int itemId;

	public DbItemRef()
	{
		this(-1);
	}

	public DbItemRef(int itemId)
	{
		this.itemId = itemId;
	}

	public void assignToDAO(Object daoO, DbObject.DAOContext context) throws Exception
	{
		ItemValueDAO dao = (ItemValueDAO)daoO;
		List idList = new ArrayList();
		// An unset reference is written as an empty list rather than as a list holding -1.
		if (this.itemId != -1)
		{
			idList.add(new Integer(this.itemId));
		}
		dao.setValue(idList);
	}

	public void assignFromDAO(Object daoO, DbObject.DAOContext context) throws Exception
	{
		ItemValueDAO dao = (ItemValueDAO)daoO;
		List idList = (List)dao.getValue();
		// An empty list reads back as -1; when there are several ids, only the first is kept.
		if (idList.size() == 0)
		{
			this.itemId = -1;
		}
		else
		{
			Integer itemId = (Integer)idList.get(0);
			this.itemId = itemId.intValue();
		}
	}

	public void assignFromDAOA(Object daoO, DbObject.DAOContext context) throws Exception
	{
		ItemValueDAOA dao = (ItemValueDAOA)daoO;
		List itemDAOList = (List)dao.getValue();
		this.itemId = -1;
		if (itemDAOList != null)
		{
			Iterator it = itemDAOList.iterator();
			if (it.hasNext())
			{
				DirectoryItemDAO itemDAO = (DirectoryItemDAO)it.next();
				// A missing or deleted first item leaves the reference unset; later items are
				// never examined.
				if (itemDAO != null && !itemDAO.isMarkedDeleted())
				{
					this.itemId = itemDAO.getId();
				}
			}
		}
	}

	/**
	 * Equality compares only itemId, so two unset references are equal.
	 */
	public boolean equals(Object o)
	{
		if (!(o instanceof DbItemRef))
		{
			return false;
		}
		DbItemRef other = (DbItemRef)o;
		return other.itemId == this.itemId;
	}

	public void validate(DbContentItem contentItem, int index)
		throws IllegalArgumentException
	{
		if (!validOrNullId(this.itemId))
		{
			throw new IllegalArgumentException(
				"Invalid item ref itemId: index=" + index + ", contentItem=" + contentItem
			);
		}
	}

	/**
	 * Applies the same rule as the two-argument form, but the message also names the position
	 * within the collection.
	 */
	public void validate(DbContentItem contentItem, int index, int collectionIndex)
		throws IllegalArgumentException
	{
		if (!validOrNullId(this.itemId))
		{
			throw new IllegalArgumentException(
				"Invalid collection item ref itemId: collectionIndex=" + collectionIndex +
				", valuesIndex=" + index + ", contentItem=" + contentItem
			);
		}
	}
}
