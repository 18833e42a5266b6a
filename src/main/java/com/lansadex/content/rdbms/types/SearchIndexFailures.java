/*
 * Manages records of failed search-index updates, keyed by an id and type pair. Single records are
 * selected or deleted through SelectOperation and DeleteOperation with a SearchIndexFailureDAO.Id
 * built from that pair. deleteAllSearchIndexFailure loads every DAO, copies each into a
 * DbSearchIndexFailure, and only then deletes them all, returning the copies. Counting reads the
 * row total of the failures table directly.
 */
package com.lansadex.content.rdbms.types;

import com.lansadex.content.data.error.DataException;
import com.lansadex.content.rdbms.DbObject;
import com.lansadex.content.rdbms.DbSearchIndexFailure;
import com.lansadex.content.rdbms.RdbmsSearchIndexFailures;
import com.lansadex.content.rdbms.dao.DAOHelper;
import com.lansadex.content.rdbms.dao.SearchIndexFailureDAO;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class SearchIndexFailures extends Content implements RdbmsSearchIndexFailures
{

    /**
     * At class initialization the cache field below is still null, so the class is resolved here
     * and stored before the logger is created.
     */
    private final static Log log = LogFactory.getLog(SearchIndexFailures.searchIndexFailuresClass == null
                                                   ? (SearchIndexFailures.searchIndexFailuresClass = loadClass("com.lansadex.content.rdbms.types.SearchIndexFailures"))
                                                   : SearchIndexFailures.searchIndexFailuresClass);

    // classes resolved by name on first use
    static Class searchIndexFailuresClass;
    static Class searchIndexFailureDAOClass;

    public Object newValueObject()
    {
        return new DbSearchIndexFailure();
    }

    public Object newObjectId(Object vo)
    {
        // Builds the composite key from the value object's id and type.
        return new SearchIndexFailureDAO.Id(((DbSearchIndexFailure) vo).id, ((DbSearchIndexFailure) vo).type);
    }

    public Object newObject(Object oid)
    {
        // Creates a DAO carrying the key's id and type.
        return new SearchIndexFailureDAO(((SearchIndexFailureDAO.Id) oid).id, ((SearchIndexFailureDAO.Id) oid).type);
    }

	public void deleteSearchIndexFailure(String id, String type) throws DataException
	{
        (new DeleteOperation(new SearchIndexFailureDAO.Id(id, type))).run(null);
	}

	public DbSearchIndexFailure selectSearchIndexFailure(String id, String type) throws DataException
	{
        return (DbSearchIndexFailure) (new SelectOperation(
                                                new SearchIndexFailureDAO.Id(id, type))).run(null);
	}

	/**
	 * Deletes every stored failure and returns them as value objects.
	 */
	public List deleteAllSearchIndexFailure() throws DataException
	{
        return (List) new Operation()
		{
			protected Object execute(Object argument) throws Exception
			{
				List searchIndexFailureDAOList = DAOHelper.loadAll(pm,
							searchIndexFailureDAOClass == null
										? (searchIndexFailureDAOClass = loadClass("com.lansadex.content.rdbms.dao.SearchIndexFailureDAO"))
										: searchIndexFailureDAOClass,
										false);
				// Conversion must come before the delete: under JDO, reading fields of instances
				// deleted in the same transaction raises an error.
				List array = convertDAOToDVO(searchIndexFailureDAOList, this);
				pm.deletePersistentAll(searchIndexFailureDAOList);
				return array;
			}

		}.run(null);
	}

    /**
     * Keeps list order and logs each converted record when debug logging is on.
     */
    private List convertDAOToDVO(List searchIndexFailureDAOList, DbObject.DAOContext context) throws Exception
	{
		ArrayList searchIndexFailureDVOList = new ArrayList(searchIndexFailureDAOList.size());

		for (int i = 0; i < searchIndexFailureDAOList.size(); i++)
		{
			DbSearchIndexFailure dbSearchIndexFailure = (DbSearchIndexFailure)this.newValueObject();
			dbSearchIndexFailure.assignFromDAO((SearchIndexFailureDAO) searchIndexFailureDAOList.get(i), context);

			searchIndexFailureDVOList.add(dbSearchIndexFailure);
			if(log.isDebugEnabled())
				log.debug(dbSearchIndexFailure);
		}// for

		return searchIndexFailureDVOList;
    }

	public int getNumSearchIndexFailure() throws DataException
	{
		return ((Integer) new Operation()
		{
			protected Object execute(Object argument) throws Exception
			{
				// Counts rows of the failures table through the factory via DAOHelper, without
				// loading any objects.
				return new Integer(DAOHelper.getCount(pm.getPersistenceManagerFactory(), "PCSSEARCHINDEXFAILURES"));
			}
		}.run(null)).intValue();
	}

    /**
     * Resolves a class by name, turning a lookup failure into an unchecked NoClassDefFoundError.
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
