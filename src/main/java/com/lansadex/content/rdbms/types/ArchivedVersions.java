/*
 * Builds archived-version value objects, DAO instances and composite object ids of content
 * directory id and version, and runs reads and writes inside Operation blocks that supply the
 * persistence manager pm. The latest archived version is found with a direct SQL MAX query over
 * PCSARCHIVED on a JDBC connection taken from pm's factory, and the row is then loaded through the
 * two-argument select. The package-private insert persists a new VersionDAOA built from an
 * archived content item and stamps it with the request's comments, the current time and the
 * caller's user id.
 */
package com.lansadex.content.rdbms.types;

import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataLatestArchivedIdNotFoundException;
import com.lansadex.content.rdbms.DbArchiveRequest;
import com.lansadex.content.rdbms.DbArchivedVersion;
import com.lansadex.content.rdbms.RdbmsArchivedVersions;
import com.lansadex.content.rdbms.dao.ContentItemDAOA;
import com.lansadex.content.rdbms.dao.DAOHelper;
import com.lansadex.content.rdbms.dao.VersionDAOA;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Content item versioning management for archived versions.
 * <p>
 * An archived version is referred to by its <code>contentId</code> and its version number,
 * and is stored as a <code>PCSARCHIVED</code> table row.
 */
public class ArchivedVersions extends Versions implements RdbmsArchivedVersions {

    /*==================================================================*\
     |                           Constants
    \*==================================================================*/

    private final static Log log = LogFactory.getLog(ArchivedVersions.archivedVersionsClass == null ? ArchivedVersions.archivedVersionsClass = loadClass("com.lansadex.content.rdbms.types.ArchivedVersions") : ArchivedVersions.archivedVersionsClass);

    /**
     * Cached Class object for the log initializer, filled through loadClass the first time it is
     * read as null.
     */
    static Class archivedVersionsClass;

    /*==================================================================*\
     |                           Public Methods
    \*==================================================================*/

    public Object newValueObject() {
        return new DbArchivedVersion();
    }

    //the oid is the content's directory id and version
    public Object newObjectId(Object vo) {
        // Archived rows are keyed by both the directory id and the version, so directory item 12
        // at version 3 gets the id (12, 3).
        return new VersionDAOA.Id(((DbArchivedVersion) vo).content.directoryId, 
                                 ((DbArchivedVersion) vo).content.version);
    }

    public Object newObject(Object oid) {
        // Unpacks the two parts of an id made by newObjectId or newArchivedObjectId into a fresh
        // DAO.
        return new VersionDAOA(((VersionDAOA.Id) oid).id, 
                               ((VersionDAOA.Id) oid).version);
    }

    public Object newArchivedObjectId(int id, int version) {
        // Builds the same composite key straight from numbers, for callers holding no value
        // object.
        return new VersionDAOA.Id(id, version);
    }

    public DbArchivedVersion selectLatestArchivedVersion  
                                      (final int contentId) throws DataException {
        return (DbArchivedVersion) new Operation() {

            protected Object execute(Object arguments) throws Exception {
                Connection connection = null;

                try
                {
                    // The JDBC connection comes from the persistence manager's factory, so the SQL
                    // runs beside JDO and is closed in the finally block below.
                    connection = 
                      DAOHelper.getConnection(pm.getPersistenceManagerFactory());
                    Statement statement = connection.createStatement();

                    StringBuffer sql = new StringBuffer();
                    sql.append("SELECT MAX(CONTENTVERSION) ");
                    sql.append("FROM PCSARCHIVED ");
                    sql.append("WHERE CONTENTID=");
                    sql.append(contentId);

                    ResultSet resultSet = statement.executeQuery(sql.toString());

                    //MAX yields NULL when there is no archived version
                    int version = -1;
                    // An aggregate query returns one row even when nothing matches, and getInt
                    // turns NULL into 0, so wasNull is checked to tell "no archived version" apart
                    // from a real version 0.
                    if (resultSet.next()) {
                        int maxVersion = resultSet.getInt(1);
                        if (!resultSet.wasNull()) {
                            version = maxVersion;
                        }
                    }
                    resultSet.close();

                    // For example, a contentId with no PCSARCHIVED rows leaves version at -1 and
                    // raises the not-found exception instead of loading a row.
                    if (version == -1) {
                        throw new DataLatestArchivedIdNotFoundException(contentId);
                    } 

                    // Loads the full archived version through the two-argument select of this same
                    // instance, with the maximum version just found.
                    return ArchivedVersions.this.select(contentId, version);

                } finally {
                    if (connection != null) {
                        connection.close();
                    }
                }
            }
        }.run(null);
    } 

    /**
     * Persists a new archived version built from the given archived content item,
     * recording the request's check-in comments, the check-in date and the current user.
     */
    void insert (final DbArchiveRequest request,final ContentItemDAOA daoa) throws Exception {
        new Operation() {
            protected Object execute(Object arg) throws Exception {
                VersionDAOA dao = new VersionDAOA(daoa);
                // The new DAO is made persistent first, and the check-in fields are then set on
                // that persisted instance.
                dao.persist(pm);

                dao.setCheckinComments(request.comments);
                dao.setCheckinDate(new Date());
                dao.setCheckinUserId(ArchivedVersions.this.getUserId());
                return null;
            }
        }.run(null);
    }

    /*==================================================================*\
     |                            Helpers
    \*==================================================================*/

    static Class loadClass(String className) {
        try {
            // A missing class surfaces as NoClassDefFoundError, an unchecked Error, so the static
            // log initializer needs no try block.
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
