/*
 * Binds the DirectoryContent handling to workflow item templates by supplying their directory
 * type, DAO class and value class. It also adds a lookup of a template id by the folder that holds
 * it.
 */
package com.lansadex.content.rdbms.types;

import com.lansadex.content.data.error.DataException;
import com.lansadex.content.rdbms.DbDirectoryContent;
import com.lansadex.content.rdbms.DbDirectoryItem;
import com.lansadex.content.rdbms.DbWorkflowItemTemplate;
import com.lansadex.content.rdbms.RdbmsWorkflowItemTemplates;
import com.lansadex.content.rdbms.dao.DirectoryContentDAO;
import com.lansadex.content.rdbms.dao.WFItemTemplateDAO;

import java.util.Collection;

import javax.jdo.Query;

public final class WorkflowItemTemplates extends DirectoryContent
  implements RdbmsWorkflowItemTemplates
{
  public int getDirectoryType()
  {
    return DbDirectoryItem.Types.WORKFLOW_ITEM_TEMPLATE;
  }

  public DirectoryContentDAO newDirectoryObject(int id)
  {
    return new WFItemTemplateDAO(id);
  }

  public DbDirectoryContent newDirectoryValue()
  {
    return new DbWorkflowItemTemplate();
  }

  public int selectWorkflowItemTemplateIdByFolderId(final int folderId)
    throws DataException
  {
    return ((Integer)new Operation()
    {
      protected Object execute(Object arg)
        throws Exception
      {
        Query query = pm.newQuery(WFItemTemplateDAO.class);
        query.declareParameters("int folderId");
        query.setFilter("folder.id == folderId");
        Collection daoList = (Collection)query.execute(new Integer(folderId));
        // No match yields -1 rather than an exception. With several matches, the id of whichever
        // DAO the collection yields first is returned, since no ordering is declared.
        if (daoList.size() == 0)
          return new Integer(-1);
        WFItemTemplateDAO dao = (WFItemTemplateDAO)daoList.iterator().next();
        return new Integer(dao.getId());
      }
    }
    .run(null)).intValue();
  }

  /**
   * Resolves a class by name, rethrowing ClassNotFoundException as NoClassDefFoundError with the
   * same message.
   */
  static Class class$(final String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
