/*
 * Adds community portlet configuration queries to the shared directory content handling, supplying
 * the directory type code and the factories for the DAO and value classes that the parent uses.
 * Each of the two finders runs a JDOQL query over CommPortletConfigDAO inside an Operation,
 * filtered on one integer field passed as a declared parameter, then copies each DAO into a new
 * DbCommPortletConfig. The DAO class is loaded once by name and cached in a static field that both
 * finders share.
 */
package com.lansadex.content.rdbms.types;

import com.lansadex.content.data.error.DataException;
import com.lansadex.content.rdbms.DbCommPortletConfig;
import com.lansadex.content.rdbms.DbDirectoryContent;
import com.lansadex.content.rdbms.DbDirectoryItem;
import com.lansadex.content.rdbms.RdbmsCommPortletConfigs;
import com.lansadex.content.rdbms.dao.CommPortletConfigDAO;
import com.lansadex.content.rdbms.dao.DirectoryContentDAO;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.jdo.Query;

/**
 * Community portlet configurations.
 */
public final class CommPortletConfigs extends DirectoryContent implements RdbmsCommPortletConfigs {

    /**
     * Shared by both finders; null until the first query loads it, after which the cached Class is
     * reused.
     */
    static Class commPortletConfigDAOClass;

    /*==================================================================*\
     |                       Public Methods
    \*==================================================================*/

    public int getDirectoryType() {
        // Type code that marks directory items handled by this class.
        return DbDirectoryItem.Types.COMMPORTLET_CONFIG;
    }

    public DirectoryContentDAO newDirectoryObject(int id) {
        // Factory the parent uses to create the DAO for a directory id.
        return new CommPortletConfigDAO(id);
    }

    public DbDirectoryContent newDirectoryValue() {
        // Factory the parent uses to create an empty value object of the matching kind.
        return new DbCommPortletConfig();
    }

    /**
     * Select all community portlet configurations where the portletId
     * matches.
     */
    public Collection selectByPortletId(final int portletId) throws DataException {
        return (Collection) new Operation() {

            protected Object execute(Object arguments) throws Exception {

                // Loads the DAO class on first use and stores it, so later queries skip the lookup
                // by name.
                Query query =
                  pm.newQuery
                    (commPortletConfigDAOClass == null
                           ? commPortletConfigDAOClass = loadClass("com.lansadex.content.rdbms.dao.CommPortletConfigDAO")
                           : commPortletConfigDAOClass);

                // The filter compares the DAO field to a declared parameter, whose value is bound
                // when execute is called below.
                query.declareParameters("int portletId");
                query.setFilter("this.portletId == portletId");

                //Execute the query.
                Collection results = (Collection) query.execute(new Integer(portletId));

                //for each DAO, create its corresponding Db Value object
                //and build a collection filled with.
                Set configs = new HashSet();

                // Each DAO is copied into a value object so callers never receive persistent
                // instances; no match gives an empty set.
                Iterator it = results.iterator();
                while (it.hasNext()) {
                    CommPortletConfigDAO commPortletConfigDAO = 
                      (CommPortletConfigDAO) it.next();

                    //create the Value Object and assign it from the DAO
                    DbCommPortletConfig commPortletConfig = new DbCommPortletConfig();
                    // The running Operation is passed on so the copy can read related data through
                    // the same persistence context.
                    commPortletConfig.assignFromDAO(commPortletConfigDAO, this);
                    // A HashSet keeps no result order, and value objects equal under their equals
                    // method would count once.
                    configs.add(commPortletConfig);
                }

                return (Collection) configs;
            }
        }.run(null);
    }

    /**
     * Select all community portlet configurations where the communityId
     * matches.
     */
    public Collection selectByCommunityId(final int communityId) throws DataException {
        // Same steps as selectByPortletId, only filtered on communityId instead.
        return (Collection) new Operation() {

            protected Object execute(Object arguments) throws Exception {

                Query query =
                  pm.newQuery
                    (commPortletConfigDAOClass == null
                           ? commPortletConfigDAOClass = loadClass("com.lansadex.content.rdbms.dao.CommPortletConfigDAO")
                           : commPortletConfigDAOClass);

                query.declareParameters("int communityId");
                query.setFilter("this.communityId == communityId");

                //Execute the query.
                Collection results = (Collection)query.execute(new Integer(communityId));

                //for each DAO, create its corresponding Db Value object
                //and build a collection filled with.
                Set configs = new HashSet();

                Iterator it = results.iterator();
                while (it.hasNext())
                {
                    // Each result is cast to the DAO type, the candidate class given to newQuery.
                    CommPortletConfigDAO commPortletConfigDAO = (CommPortletConfigDAO) it.next();

                    //create the Value Object and assign it from the DAO
                    DbCommPortletConfig commPortletConfig = new DbCommPortletConfig();
                    commPortletConfig.assignFromDAO(commPortletConfigDAO, this);
                    configs.add(commPortletConfig);
                }

                // An unknown communityId returns an empty collection rather than null.
                return (Collection)configs;
            }
        }.run(null);
    }

    /*==================================================================*\
     |                       Helpers
    \*==================================================================*/

    static Class loadClass(String className) {
        try {
            // Turns ClassNotFoundException into NoClassDefFoundError, an unchecked Error, so the
            // inline conditional in each finder needs no catch.
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
