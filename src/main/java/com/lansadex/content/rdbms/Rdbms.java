package com.lansadex.content.rdbms;

import com.lansadex.content.ContentSystem;
import com.lansadex.content.data.error.DataDatabaseException;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.rdbms.connection.ConnectionContext;
import com.lansadex.content.rdbms.files.Files;
import com.lansadex.content.rdbms.files.RepositoryStore;
import com.lansadex.content.rdbms.impl.RdbmsBase;
import com.lansadex.content.rdbms.impl.RdbmsContext;
import com.lansadex.content.rdbms.impl.RdbmsServer;
import com.lansadex.content.rdbms.impl.RdbmsSysprop;
import com.lansadex.content.rdbms.types.Portal;
import com.lansadex.content.util.cluster.ClusterConfig;
import com.lansadex.content.util.config.MissingValueException;
import com.lansadex.dr.DocumentRepository;
import com.lansadex.dr.RepositoryException;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Static entrypoint to the RDBMS framework.
 * Use {@link #getRdbmsApi()} to get an interface to the features of this RDBMS
 * and {@link #getSchemaStatus()} to obtain the schema status.
 *
 * @see ConnectionContext
 */
public class Rdbms
{
    /**
     * If true, database objects are validated. Read from the
     * <b>validate</b> setting via {@link RdbmsSysprop}.
     */
    public static final boolean VALIDATE =
        RdbmsSysprop.getBoolean("validate", false);
    // ---------------
    // static methods
    // ---------------
    /**
     * Gets an {@link RdbmsApi} for the RDBMS framework. The first successful
     * call initializes the schema, tests the connections and, unless the
     * content system is a zombie, starts the server and creates or upgrades
     * the installation.
     *
     * @return the RdbmsApi.
     *
     * @throws DataException if the framework fails to initialize.
     *
     * @see RdbmsBase
     */
    public static synchronized RdbmsApi getRdbmsApi()
        throws DataException
    {
        // Records whether the contexts were obtained, so the finally block only flushes caches
        // that may exist.
        boolean contextInitialized = false;
        try
        {
            // A fresh RdbmsBase is returned on every call; only the setup below runs once.
            RdbmsApi rdbms = new RdbmsBase();
            if (!initialized)
            {
                RdbmsContext content = RdbmsContext.content();
                RdbmsContext portal = RdbmsContext.portal();
                contextInitialized = true;

                // access vendor to initialize the schema
                schemaStatus = content.getVendor().getSchema().initialize();
                //test the connections
                content.getConnectionContext().testConnection();
                portal.getConnectionContext().testConnection();
                   
                // A zombie content system skips server start, file setup, create or upgrade, and
                // lock clearing.
                if (!ContentSystem.isZombie())
                {
                    boolean clustered = ClusterConfig.isEnabled();
                    if (!clustered)
                    {
                        RdbmsServer.start(content);
                    }
                    Files.getInstance();
                    // A startup version of 0 means there is no prior schema, so this is a fresh
                    // install.
                    if (schemaStatus.startupVersion == 0)
                    {
                        create(rdbms);
                    }
                    else
                    {
                        upgrade(rdbms);
                    }
                    //when not clustered, clear the edit lock records
                    if (!clustered)
                    {
                        // With no cluster, leftover edit locks come from this server alone, so all
                        // of them are removed.
                        rdbms.getEditLocks().deleteAll();
                    }
                }
                // Set only after every step succeeds; if any step throws, the next call retries
                // the full setup.
                initialized = true;
            }

            return rdbms;
        }
        catch (Throwable t)
        {
            // rethrow as the appropriate exception type
            if (t instanceof DataException)
            {
                throw (DataException) t;
            }
            else
            {
                throw new DataDatabaseException(t);
            }
        }
        finally
        {
            // if there is no initialization, try to allow the service to be
            // started again later.
            if (!initialized)
            {
                // On failure the server is stopped and caches flushed so a later call can start
                // clean; flush errors are swallowed so the first error is kept.
                RdbmsServer.stop();

                if (contextInitialized)
                {
                    try { flush(); }
                    catch (Throwable t) { }
                }
            }
        }
    }

    private static void create (RdbmsApi rdbms)
        throws DataException
    {
        ((Portal) rdbms.getPortal()).setServerConfigInstalled();
    }

    private static void upgrade (RdbmsApi rdbms)
        throws DataException
    {
        ((Portal) rdbms.getPortal()).setServerConfigInstalled();

        // Installs from before schema version 54 need their files reloaded.
        if (schemaStatus.startupVersion < 54)
        {
            Files.getInstance().reloadFiles();
        }
    }

    public static RdbmsSchemaStatus getSchemaStatus()
    {
        if (schemaStatus == null)
        {
            throw new IllegalStateException("Rdbms is not initialized");
        }
        // A clone is returned so callers cannot change the shared status.
        return (RdbmsSchemaStatus) schemaStatus.clone();
    }

    /**
     * Resets all RDBMS caches.
     *
     * @throws DataException if an error happens during flush. The flush
     *    is guaranteed to have attempted to clear all caches before the
     *    exception is thrown.
     */
    public static void flush()
        throws DataException
    {
        DataException flushException = null;
        boolean done = false;
        // Each phase runs in its own try block, so a failure in one phase does not skip the later
        // ones; the default case ends the loop after phase 3.
        for (int phase = 0; !done; ++phase)
        {
            try
            {
                switch (phase)
                {
                    default:
                        done = true;
                        break;

                    case 0:
                        break;

                    case 1:
                        Files.getInstance().flush();
                        break;

                    case 2:
                        System.gc();
                        break;

                    case 3:
                        ConnectionContext.flush();
                        break;
                }
            }
            catch (Throwable t)
            {
                // Only the first failure is kept and rethrown; later ones are only logged.
                if (flushException != null)
                {
                    log.error("", t);
                }
                else if (t instanceof DataException)
                {
                    flushException = (DataException) t;
                }
                else
                {
                    flushException = new DataDatabaseException(t);
                }
            }
        }

        if (flushException != null)
        {
            throw flushException;
        }
    }

    public static DocumentRepository validateDocumentRepositoryConnection()
        throws IOException, MissingValueException, RepositoryException
    {
        return RepositoryStore.getRepository(RepositoryStore.getConfig());
    }

    // -----------------
    // debugging methods
    // -----------------
    public static void main(String[] args)
        throws Exception
    {
        ContentSystem.setDefaultLocale();
        Rdbms.getRdbmsApi();
        Rdbms.flush();
    }

    // -----------------
    // private variables
    // -----------------
    /** The flag that indicates whether the framework has been initialized. */
    private static boolean initialized = false;
    private static RdbmsSchemaStatus schemaStatus = null;

    private static final Log log = LogFactory.getLog(Rdbms.class);
}
