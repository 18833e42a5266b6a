/*
 * Binds the DirectoryContent handling to workflow items by supplying their directory type, DAO
 * class and value class. It also adds two JDO queries over WFItemDAO: one finds the workflow item
 * attached to a content id, and the other collects the workflow process ids of all items whose
 * content has a given content type.
 */
package com.lansadex.content.rdbms.types;

import com.lansadex.content.data.error.DataException;
import com.lansadex.content.rdbms.DbDirectoryContent;
import com.lansadex.content.rdbms.DbDirectoryItem;
import com.lansadex.content.rdbms.DbWorkflowItem;
import com.lansadex.content.rdbms.RdbmsWorkflowItems;
import com.lansadex.content.rdbms.dao.DirectoryContentDAO;
import com.lansadex.content.rdbms.dao.WFItemDAO;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.jdo.Query;

public final class WorkflowItems extends DirectoryContent
  implements RdbmsWorkflowItems
{
  public int getDirectoryType()
  {
    return DbDirectoryItem.Types.WORKFLOW_ITEM;
  }

  public DirectoryContentDAO newDirectoryObject(int id)
  {
    return new WFItemDAO(id);
  }

  public DbDirectoryContent newDirectoryValue()
  {
    return new DbWorkflowItem();
  }

  public DbWorkflowItem selectWorkflowItemByContentId(final int contentId)
    throws DataException
  {
    return (DbWorkflowItem)new Operation()
    {
      protected Object execute(Object arg)
        throws Exception
      {
        Query query = pm.newQuery(WFItemDAO.class);
        query.declareParameters("int contentId");
        query.setFilter("content.id == contentId");
        Collection daoList = (Collection)query.execute(new Integer(contentId));
        // Returns null, not an exception, when no item references the content. If several do, only
        // the first one the collection yields is converted, as no ordering is declared.
        if (daoList.size() != 0)
        {
          WFItemDAO dao = (WFItemDAO)daoList.iterator().next();
          DbWorkflowItem value = new DbWorkflowItem();
          value.assignFromDAO(dao, this);
          return value;
        }
        return null;
      }
    }
    .run(null);
  }

  public Set selectProcessUUIDsByTypeId(final int typeId)
    throws DataException
  {
	  Set list = (Set)new Operation()
    {
      protected Object execute(Object arg)
        throws Exception
      {
        Query query = pm.newQuery(WFItemDAO.class);
        query.declareParameters("int typeId");
        // The filter walks from the item to its content and on to the content type, so items match
        // by the type id of their attached content.
        query.setFilter("content.contentType.id == typeId");
        Collection daoList = (Collection)query.execute(new Integer(typeId));
        // The HashSet drops duplicate process ids, so items sharing a process add it once; a type
        // with no items gives an empty set.
        Set rval = new HashSet();
        Iterator iter = daoList.iterator();
        while (iter.hasNext())
        {
          WFItemDAO dao = (WFItemDAO)iter.next();
          rval.add(dao.getWfProcessId());
        }
        return rval;
      }
    }
    .run(null);
	return list;
  }

  static Class class$(final String className)
  {
    Class localClass;
    try
    {
      localClass = Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
    return localClass;
  }
}
