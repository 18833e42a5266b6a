/*
 * Lists every stored version of a content item: archived versions loaded through JDO as
 * VersionDAOA objects, followed by the active version fetched from the API's active-versions
 * store. The insert, update and both delete methods throw UnsupportedOperationException, so this
 * type only reads.
 */
package com.lansadex.content.rdbms.types;

import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataItemIdNotFoundException;
import com.lansadex.content.data.error.DataNotFoundException;
import com.lansadex.content.rdbms.DbArchivedVersion;
import com.lansadex.content.rdbms.RdbmsVersions;
import com.lansadex.content.rdbms.dao.VersionDAOA;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.jdo.Query;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Versions extends Content implements RdbmsVersions
{
  private static final Log log = LogFactory.getLog(Versions.class);

  public void insert(Object arg)
    throws DataException
  {
    throw new UnsupportedOperationException();
  }

  public void update(Object arg)
    throws DataException
  {
    throw new UnsupportedOperationException();
  }

  public void delete(int id)
    throws DataException
  {
    throw new UnsupportedOperationException();
  }

  public void delete(int id, int version)
    throws DataException
  {
    throw new UnsupportedOperationException();
  }

  public List selectAllVersions(final int contentId)
    throws DataException
  {
	  List list =(List)new Operation()
    {
      protected Object execute(Object arg)
        throws Exception
      {
        Query query = pm.newQuery(VersionDAOA.class);
        query.declareParameters("int contentId");
        query.setFilter("id == contentId");
        // Archived versions come back in ascending version order; the active version, if any, is
        // appended after them and so is always the last element.
        query.setOrdering("version ascending");
        Collection daoList = (Collection)query.execute(new Integer(contentId));
        List rval = new ArrayList();
        Iterator iter = daoList.iterator();
        while (iter.hasNext())
        {
          VersionDAOA dao = (VersionDAOA)iter.next();
          DbArchivedVersion value = new DbArchivedVersion();
          // Here this is the anonymous Operation, not the Versions instance, which is reached as
          // Versions.this below.
          value.assignFromDAOA(dao, this);
          rval.add(value);
        }

        try
        {
          rval.add(Versions.this.getApi().getActiveVersions().select(contentId));
        }
        catch (DataNotFoundException e)
        {
          // no active version; only archived ones are returned
        }

        // An empty list is never returned: a content id with neither archived nor active versions
        // raises DataItemIdNotFoundException.
        if (rval.size() == 0)
          throw new DataItemIdNotFoundException(contentId);

        return rval;
      }
    }
    .run(null);
	return list;
  }

  /**
   * Loads a class by name and turns a checked ClassNotFoundException into an unchecked
   * NoClassDefFoundError carrying the same message.
   */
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
