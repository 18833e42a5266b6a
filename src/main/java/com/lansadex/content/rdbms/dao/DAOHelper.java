package com.lansadex.content.rdbms.dao;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.jdo.JDOHelper;
import javax.jdo.JDOObjectNotFoundException;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.Query;
import javax.sql.DataSource;

import org.datanucleus.api.jdo.JDOPersistenceManagerFactory;

/**
 * Static helpers over the DAOs and their persistence manager factory.
 */
public final class DAOHelper {

    /** Whether DAO lookups check that the object exists (set from Rdbms.VALIDATE). */
    public static boolean validate;

    /**
     * Query extension that makes a query see the objects its transaction changed but has not
     * written yet.
     */
    public static final String FLUSH_BEFORE_QUERY = "datanucleus.query.flushBeforeExecution";

    private static boolean initialized;

    /**
     * Loads the DAO classes, so that each registers itself with JDO before the first query names
     * it or one of its subclasses.
     */
    public static synchronized void initialize() throws ClassNotFoundException {
        // initialized is set only after every class loads. A ClassNotFoundException leaves it
        // false, so the next call tries again, and the classes loaded before the failure stay
        // loaded.
        if (initialized) {
            return;
        }
        String[] names = {
            "DirectoryItemDAO", "DirectoryItemDAOA", "FolderDAO", "ContentTypeDAO", "ContentTypeDAOA",
            "ContentItemDAO", "ContentItemDAOA", "TemplateDAO", "FamilyDAO", "ScheduleItemDAO",
            "UserDAO", "GroupDAO", "EnumDAO", "EnumEntryDAO", "WFItemDAO", "WFItemTemplateDAO",
            "PortletConfigDAO", "CommPortletConfigDAO", "FolderInFolderDAO", "VersionDAO", "VersionDAOA",
            "EventDAO", "EditLocksDAO", "EditLocksEntryDAO", "SecurityDAO", "SecurityEntryDAO",
            "PortalSecurityDAO", "PortalSecurityEntryDAO", "FileDAO", "FileDAOA", "SystemDAO", "UniqueIdsDAO", "SearchIndexFailureDAO",
            "PortalDAO", "PortalUserDAO", "PortalGroupDAO", "PortalActivityRightDAO",
            "property.ShortTextPropertyDAO", "property.LongTextPropertyDAO", "property.IntegerPropertyDAO",
            "property.DatePropertyDAO", "property.ImagePropertyDAO", "property.FilePropertyDAO",
            "property.ItemPropertyDAO", "property.CollectionPropertyDAO", "property.EnumPropertyDAO",
            "property.BooleanPropertyDAO", "property.DoublePropertyDAO", "property.ContentPropertyDAOA",
            "property.EnumPropertyDAOA", "property.ContentValueDAO", "property.FileValueDAO",
            "property.ImageValueDAO", "property.CollectionValueDAO", "property.CollectionItemDAO",
            "property.EnumValueDAO", "property.ItemValueDAO", "property.ContentValueDAOA",
            "property.FileValueDAOA", "property.ImageValueDAOA", "property.CollectionValueDAOA",
            "property.EnumValueDAOA", "property.ItemValueDAOA" };
        // The names are relative to this package. Those starting with "property." are in its
        // subpackage.
        String prefix = DAOHelper.class.getPackage().getName() + ".";
        for (int i = 0; i < names.length; i++) {
            // Passing true runs each class's static initializer, where an enhanced JDO class
            // registers itself. The classes are loaded with this class's loader.
            Class.forName(prefix + names[i], true, DAOHelper.class.getClassLoader());
        }
        initialized = true;
    }

    /**
     * A JDBC connection of its own to the factory's database, outside the persistence managers'
     * transactions: auto-commit is off, the caller commits and closes it.
     */
    public static Connection getConnection(PersistenceManagerFactory pmf) throws Exception {
        Connection connection;
        Object factory = pmf.getConnectionFactory();
        // With a DataSource, the credentials are those of the data source.
        if (factory instanceof DataSource) {
            connection = ((DataSource) factory).getConnection();
        }
        else {
            String driver = pmf.getConnectionDriverName();
            // Without a driver name, DriverManager must find a driver for the URL by itself.
            if (driver != null) {
                Class.forName(driver);
            }
            // The password is read only from the DataNucleus configuration. Any other factory
            // connects with a null password.
            String password = pmf instanceof JDOPersistenceManagerFactory
                ? ((JDOPersistenceManagerFactory) pmf).getNucleusContext().getConfiguration().getStringProperty("datanucleus.ConnectionPassword")
                : null;
            connection = DriverManager.getConnection(pmf.getConnectionURL(), pmf.getConnectionUserName(), password);
        }
        // Auto-commit is off on both paths, so nothing is kept until the caller commits.
        connection.setAutoCommit(false);
        return connection;
    }

    /**
     * The number of rows of the given table.
     */
    public static int getCount(PersistenceManagerFactory pmf, String table) throws Exception {
        Connection connection = getConnection(pmf);
        try {
            Statement statement = connection.createStatement();
            ResultSet resultSet = statement.executeQuery("SELECT COUNT(*) FROM " + table);
            // COUNT(*) always returns exactly one row.
            resultSet.next();
            int count = resultSet.getInt(1);
            statement.close();
            // The commit ends the connection's transaction before the connection closes.
            connection.commit();
            return count;
        }
        finally {
            connection.close();
        }
    }

    /**
     * Every stored object of the class (and of its subclasses when subclasses is true).
     */
    public static List loadAll(PersistenceManager pm, Class daoClass, boolean subclasses) {
        Query query = pm.newQuery(pm.getExtent(daoClass, subclasses));
        try {
            // The results are copied first, since closeAll ends the query's result collection.
            return new ArrayList((Collection) query.execute());
        }
        finally {
            query.closeAll();
        }
    }

    /**
     * Drops the given object, or the object of the given id, from the persistence manager's
     * cache, so that the next access reads it again.
     */
    public static void removeObject(PersistenceManager pm, Object failedObject) {
        // A null object, or a missing or closed manager, leaves nothing to do.
        if (failedObject == null || pm == null || pm.isClosed()) {
            return;
        }
        Object pc = failedObject;
        // An object that is not persistent is taken as an object id. An id that cannot be resolved
        // is ignored quietly.
        if (!JDOHelper.isPersistent(failedObject)) {
            try {
                pc = pm.getObjectById(failedObject, false);
            }
            catch (RuntimeException e) {
                return;
            }
        }
        // Only objects of this manager are touched. A clean object is simply evicted.
        if (JDOHelper.getPersistenceManager(pc) == pm && !JDOHelper.isDirty(pc)) {
            pm.evict(pc);
        }
        else if (JDOHelper.getPersistenceManager(pc) == pm) {
            try {
                // A dirty object is refreshed, which drops its unsaved changes.
                pm.refresh(pc);
            }
            catch (JDOObjectNotFoundException e) {
                // The object is gone from the database, so it is evicted instead.
                pm.evict(pc);
            }
        }
    }

    private DAOHelper() {
    }
}
