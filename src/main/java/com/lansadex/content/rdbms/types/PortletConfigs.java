/*
 * Stores and looks up portlet configurations in a JDO-backed directory, and answers which portlet
 * ids apply to a folder, a content item, or both. Each query runs inside an anonymous Operation
 * whose execute method receives a persistence manager, pm, and builds a JDOQL query over
 * PortletConfigDAO. The set-returning lookups collect portlet ids into a HashSet, which removes
 * duplicates, and then, unless the caller opts out, pass the set to the Portal type to keep only
 * valid ids. The DAO and Portal classes are resolved by name on first use and cached in static
 * fields shared by every instance.
 */
package com.lansadex.content.rdbms.types;

import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataNotFoundException;
import com.lansadex.content.rdbms.DbDirectoryContent;
import com.lansadex.content.rdbms.DbDirectoryItem;
import com.lansadex.content.rdbms.DbPortletConfig;
import com.lansadex.content.rdbms.RdbmsPortal;
import com.lansadex.content.rdbms.RdbmsPortletConfigs;
import com.lansadex.content.rdbms.dao.DirectoryContentDAO;
import com.lansadex.content.rdbms.dao.PortletConfigDAO;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.jdo.Query;

/**
 * Directory content type for portlet configurations, with the factory methods the DirectoryContent
 * base uses and the portlet id queries.
 */
public final class PortletConfigs extends DirectoryContent implements RdbmsPortletConfigs
{
    // classes resolved by name on first use
    static Class portletConfigDAOClass;
    /**
     * Portal class used by selectValidPortletIDs; stays null until the first non-empty validation.
     */
    static Class portalClass;

    public int getDirectoryType()
    {
        // Type code that marks directory items handled by this type.
        return DbDirectoryItem.Types.PORTLET_CONFIG;
    }

    public DirectoryContentDAO newDirectoryObject(int id)
    {
        // Creates the persistent DAO for a directory id.
        return new PortletConfigDAO(id);
    }

    public DbDirectoryContent newDirectoryValue()
    {
        // Creates an empty value object that assignFromDAO later fills.
        return new DbPortletConfig();
    }


    /**
     * Finds the configuration attached to a portlet content item, or throws DataNotFoundException
     * if none exists.
     */
    public DbPortletConfig selectPortletConfigByContentItemId(final int contentItemID) throws DataException {

            DbPortletConfig dbObject = (DbPortletConfig) new Operation() {
            protected Object execute(Object argument) throws Exception {
                //PortletConfig using PortletItem
                Query query = pm.newQuery(portletConfigDAOClass == null ? (portletConfigDAOClass = loadClass("com.lansadex.content.rdbms.dao.PortletConfigDAO")) : portletConfigDAOClass);
                query.declareParameters("int itemId");
                query.setFilter("portletItemId == itemId");
                // The int parameter is passed boxed because Query.execute takes Object arguments.
                Collection resultDAO = (Collection) query.execute(new Integer(contentItemID));

                if (resultDAO.isEmpty()) {
                    throw new DataNotFoundException("No Portlet for that ContentItem");
                } else {
                    // If several configurations share the item id, only the first one in iteration
                    // order is returned.
                    PortletConfigDAO result = (PortletConfigDAO) resultDAO.iterator().next();
                    DbPortletConfig newDbObj = new DbPortletConfig();
                    // Copies the DAO fields into the value object, with the running Operation as
                    // the DAO context.
                    newDbObj.assignFromDAO(result, this);
                    return newDbObj;
                }
            }
		}.run(null);

        return dbObject;
    }

    
    /**
     * Filters a set of portlet ids down to those the Portal type reports as valid.
     */
    private Set selectValidPortletIDs(Set portletIds) throws DataException
    {
        Set validPortletIds = new HashSet();

        // An empty input returns a fresh empty set without resolving the Portal type or calling
        // it.
        if (portletIds.size() > 0)
        {
            // Looks up the registered Portal type through db, so the check is delegated rather
            // than queried here.
            RdbmsPortal p = (RdbmsPortal) db.getType(portalClass == null
                    ? (portalClass = loadClass("com.lansadex.content.rdbms.types.Portal"))
                    : portalClass
            );
            validPortletIds = p.selectValidPortletIds(portletIds);
        }

        return validPortletIds;
    }

    
    /**
     * Collects portlet ids configured in the folder itself and in its parent folders, then
     * validates them.
     */
    public Set selectPortletIdsByFolderIdInherited(final int folderId)  throws DataException
    {
        Set validPortletIds = (Set) new Operation()
        {
            protected Object execute(Object argument) throws Exception
            {
                final Set idSet = new HashSet();

                //select contentobjects of this type directly from this folder
                Query query = pm.newQuery(portletConfigDAOClass == null
                                          ? (portletConfigDAOClass = loadClass("com.lansadex.content.rdbms.dao.PortletConfigDAO"))
                                          : portletConfigDAOClass);
                query.declareParameters("int folderId");
                // The first pass matches only configurations stored directly in the folder.
                query.setFilter("folder.id == folderId");

                Collection resultDAO = (Collection) query.execute(new Integer(folderId));

                Iterator i = resultDAO.iterator();
                while (i.hasNext())
                {
                    PortletConfigDAO result = (PortletConfigDAO) i.next();
                    idSet.add(new Integer(result.getPortletId()));
                }

                //select contentobjects of this type from all parents of this folder
                query = pm.newQuery(portletConfigDAOClass == null
                                          ? (portletConfigDAOClass = loadClass("com.lansadex.content.rdbms.dao.PortletConfigDAO"))
                                          : portletConfigDAOClass);
                query.declareParameters("int folderId");
                query.declareVariables("FolderInFolderDAO folderInFolder;");
                // The second pass joins through FolderInFolderDAO rows whose childId is folderId
                // and picks up configurations in each folder named as parentId. For example, with
                // rows (parent 1, child 7) and (parent 4, child 7), a call with 7 gathers ids from
                // folders 7, 1 and 4.
                query.setFilter("folder.id == folderInFolder.parentId" +
                                " && folderId == folderInFolder.childId");
                resultDAO = (Collection) query.execute(new Integer(folderId));
                i = resultDAO.iterator();
                while (i.hasNext())
                {
                    PortletConfigDAO result = (PortletConfigDAO) i.next();
                    // Adding to the same set merges both passes, so a portlet found in both counts
                    // once.
                    idSet.add(new Integer(result.getPortletId()));

                }
                return idSet;

            }
        }.run(null);

        // The merged ids always go through Portal validation before returning.
        return selectValidPortletIDs(validPortletIds);
    }

    /**
     * Same lookup with validation turned on.
     */
    public Set selectPortletIdsByItemIdAndFolderIdInherited(int folderId, int itemId)
            throws DataException
    {
        return selectPortletIdsByItemIdAndFolderIdInherited(folderId, itemId, true);
    }

    
    /**
     * Like selectPortletIdsByFolderIdInherited, but the first pass also picks up configurations
     * tied to the given portlet item. When validateIds is false the raw, unvalidated id set is
     * returned.
     */
    public Set selectPortletIdsByItemIdAndFolderIdInherited(final int folderId, final int itemId, boolean validateIds )
            throws DataException
    {
        Set tempValidPortletIds = (Set) new Operation()
        {
            protected Object execute(Object argument) throws Exception
            {
                final Set idSet = new HashSet();

                //select contentobjects of this type directly from this folder and ITEM
                Query query = pm.newQuery(portletConfigDAOClass == null
                                          ? (portletConfigDAOClass = loadClass("com.lansadex.content.rdbms.dao.PortletConfigDAO"))
                                          : portletConfigDAOClass);
                query.declareParameters("int folderId, int itemId");
                // OR, not AND: folder 10 with item 5 matches configurations in folder 10 as well
                // as configurations for item 5 in any folder.
                query.setFilter("folder.id == folderId || " +
                                "portletItemId == itemId");

                Collection resultDAO = (Collection) query.execute(new Integer(folderId),new Integer(itemId));

                Iterator i = resultDAO.iterator();
                while (i.hasNext())
                {
                    PortletConfigDAO result = (PortletConfigDAO) i.next();
                    idSet.add(new Integer(result.getPortletId()));
                }

                //select contentobjects of this type from all parents of this folder
                query = pm.newQuery(portletConfigDAOClass == null
                                          ? (portletConfigDAOClass = loadClass("com.lansadex.content.rdbms.dao.PortletConfigDAO"))
                                          : portletConfigDAOClass);
                query.declareParameters("int folderId");
                query.declareVariables("FolderInFolderDAO folderInFolder;");
                // The parent-folder pass ignores itemId and matches only on folder relations.
                query.setFilter("folder.id == folderInFolder.parentId" +
                                " && folderId == folderInFolder.childId");
                resultDAO = (Collection) query.execute(new Integer(folderId));
                i = resultDAO.iterator();
                while (i.hasNext())
                {
                    PortletConfigDAO result = (PortletConfigDAO) i.next();
                    idSet.add(new Integer(result.getPortletId()));

                }
                return idSet;

            }
        }.run(null);

        // Callers that validate later can pass false to skip the Portal check here.
        return validateIds ? selectValidPortletIDs(tempValidPortletIds) : tempValidPortletIds;
    }

    
    public Set selectPortletIdsByFolderId(int folderId)
            throws DataException
    {
        // Object type 0 selects the folder filter in selectPortletIdsByObjectId.
        return selectPortletIdsByObjectId(folderId, 0);
    }

    
    /**
     * Returns validated portlet ids for a folder (objectType 0) or a portlet item (objectType 3).
     * Any other type returns an empty set without running a query or a validation.
     */
    public Set selectPortletIdsByObjectId(final int id, final int objectType) throws DataException
    {
        // Final so the anonymous Operation can capture the filter chosen below.
        final String queryString;
        if (objectType == 0)
        {
            // find any PortletConfigs directly in this folder
            queryString = "folder.id == id";
        }
        else if (objectType != 3)
        {
            // Unsupported object types stop here, before any database work.
            return new HashSet();
        }
        else
        {
            // find all PortletConfigs associated with the given PortletItem
            queryString = "portletItemId == id";
        }

        Set validPortletIDs = (Set) new Operation() {
            protected Object execute(Object argument) throws Exception {
                Query query = pm.newQuery(portletConfigDAOClass == null
                                          ? (portletConfigDAOClass = loadClass("com.lansadex.content.rdbms.dao.PortletConfigDAO"))
                                          : portletConfigDAOClass);
                query.declareParameters("int id");
                // The filter names the declared parameter id, which holds either the folder id or
                // the item id, depending on objectType.
                query.setFilter(queryString);

                Collection resultDAO = (Collection) query.execute(new Integer(id));

                Set idSet = new HashSet();
                Iterator i = resultDAO.iterator();
                while (i.hasNext()) {
                    PortletConfigDAO result = (PortletConfigDAO) i.next();
                    idSet.add(new Integer(result.getPortletId()));
                }
                return idSet;

            }
        }.run(null);

        return selectValidPortletIDs(validPortletIDs);
    }

    /**
     * Loads the configuration for a portlet id and copies it into a value object; the first match
     * is used.
     */
    public DbPortletConfig selectPortletConfigByPortletId(final int portletId) throws DataException {

            DbPortletConfig dbObject = (DbPortletConfig) new Operation() {
            protected Object execute(Object argument) throws Exception {
                Query query = pm.newQuery(portletConfigDAOClass == null ? (portletConfigDAOClass = loadClass("com.lansadex.content.rdbms.dao.PortletConfigDAO")) : portletConfigDAOClass);
                query.declareParameters("int portletId");
                // The this. prefix refers to the DAO field, because the declared parameter has the
                // same name.
                query.setFilter("this.portletId == portletId");
                Collection resultDAO = (Collection) query.execute(new Integer(portletId));

                PortletConfigDAO result = (PortletConfigDAO) resultDAO.iterator().next();
                DbPortletConfig newDbObj = new DbPortletConfig();
                newDbObj.assignFromDAO(result, this);
                return newDbObj;
            }
		}.run(null);

        return dbObject;
    }

    /**
     * Resolves a class by name and turns ClassNotFoundException into NoClassDefFoundError, an
     * unchecked Error, so callers inside field initializers and ternaries need no try block.
     */
    static Class loadClass(String className)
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
