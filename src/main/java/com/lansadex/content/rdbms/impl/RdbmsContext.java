/*
 * Builds database contexts that bundle loaded Settings, option bits, a ConnectionContext, the
 * Vendor found from it and a persistence instance. Settings come from property files whose paths
 * are read from ContentSystem properties under the key lists. content() and portal() are
 * synchronized and keep one instance per process. create() and custom() build a new context on
 * every call. The constructor builds the connection context first, then the vendor, then
 * persistence, because each step uses the one before it.
 */
package com.lansadex.content.rdbms.impl;

import com.lansadex.content.ContentSystem;
import com.lansadex.content.data.error.DataDatabaseException;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.rdbms.connection.ConnectionContext;
import com.lansadex.content.util.config.Settings;
import com.lansadex.content.util.file.ConfigFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides access to database configuration properties, connection context information
 * and an implementation instance
 */
public final class RdbmsContext {

    /** 
     * Configuration keys for the content database
     */

    public final static List CONTENT_KEYS = new ArrayList(Arrays.asList(new String[] {
        "ContentDatabasePropertiesFiles", 
    }));

    /** 
     * Configuration keys for creating a device specific database
     */

    public final static List CREATE_KEYS = new ArrayList(Arrays.asList(new String[] {
        "ContentDatabasePropertiesFiles", 
        "CreateDatabasePropertiesFiles" 
    }));

    /** 
     * Configuration keys for the portal database
     */

    public final static List PORTAL_KEYS = new ArrayList(Arrays.asList(new String[] {
        "PortalDatabasePropertiesFiles", 
    }));

    /** 
     * Option flags
     */

    public final static int CONTENT = 0x00000001;
    /**
     * Options are OR-ed bit flags; for example content() passes CONTENT|POOL = 0x1|0x8 = 0x9, and
     * isOptionSet(POOL) gives 0x9 & 0x8 = 0x8, which is nonzero, so true.
     */
    public final static int CREATE = 0x00000002;
    public final static int PORTAL = 0x00000004;
    public final static int POOL = 0x00000008;
    public final static int CUSTOM = 0x00000010;

    /**
     * Loads settings required for standard content database connectivity
     */

    public synchronized static RdbmsContext content() throws DataException {
        // The instance is built only on the first call; if loading or construction throws, content
        // stays null and the next call tries again.
        if (content == null) {
            Settings settings = load(null, CONTENT_KEYS);
            content = new RdbmsContext(settings, RdbmsContext.CONTENT|RdbmsContext.POOL); // shared
        }
        return content;
    }

    /**
     * Loads settings required for non-pooled creation content database connectivity
     */

    public static RdbmsContext create() throws DataException {
        // Both keys are loaded into one Settings object, in list order, and each key must be
        // configured or load throws.
        Settings settings = load(null, CREATE_KEYS);
        return new RdbmsContext(settings, RdbmsContext.CONTENT|RdbmsContext.CREATE);
    }

    /**
     * Loads settings required for standard portal database connectivity
     */

    public synchronized static RdbmsContext portal() throws DataException {
        // Same lazy, synchronized pattern as content(), kept in a separate field.
        if (portal == null) {
            Settings settings = load(null, PORTAL_KEYS);
            portal = new RdbmsContext(settings, RdbmsContext.POOL|RdbmsContext.PORTAL); // shared
        }
        return portal;
    }

    /**
     * Loads settings required for custom database connectivity
     */

    public static RdbmsContext custom(Settings settings, int options) throws DataException {
        // CUSTOM is always added; the caller's bits decide content, portal or pooling.
        return new RdbmsContext(settings, options|CUSTOM);
    }

    /**
     * Initializes the instance with a list of connection specific properties, persistence properties,
     * and a connection object
     */

    private RdbmsContext(Settings settings, int options) throws DataException {
        // settings and options are assigned before the ConnectionContext is built, because this
        // half-constructed instance is passed to it.
        this.settings = settings;
        this.options = options;
        this.connectionContext = new ConnectionContext(this);
        // The vendor is derived from the connection context, so it must come after it.
        this.vendor = com.lansadex.content.rdbms.impl.Vendor.getVendor(connectionContext);

        // initializing persistence based on options

        try {
            // CONTENT is tested before PORTAL, so a context with both bits gets content
            // persistence; with neither bit, persistence is null.
            if (isContentDatabase()) {
                persistence = (ContentPersistence.getInstance(this));
            } else if (isPortalDatabase()) {
                persistence = (PortalPersistence.getInstance(this));
            } else {
                persistence = null;
            }
        } catch (Throwable t) {
            // The message names ContentPersistence when the CONTENT bit is set and
            // PortalPersistence otherwise; the Class objects are looked up once and cached in
            // static fields.
            throw new DataDatabaseException(
                "Unable to initialize the persistence instance: " +
                (isContentDatabase() ? 
                    contentPersistenceClass==null ? 
                        contentPersistenceClass=loadClass("com.lansadex.content.rdbms.impl.ContentPersistence") :
                        contentPersistenceClass :
                    portalPersistenceClass==null ? 
                        portalPersistenceClass=loadClass("com.lansadex.content.rdbms.impl.PortalPersistence") :
                        portalPersistenceClass).getName(), t);
        }
    }

    /**
     * Loads settings from configured properties
     * @param settings settings
     * @param keys keys
     * @exception DataDatabaseException can't find configuration
     */

    public static Settings load(Settings settings, List keys) throws DataException {
        // A null argument starts a fresh Settings; each key then loads into the same object, in
        // list order.
        if (settings == null) {
            settings = new Settings();
        }
        Iterator i = keys.iterator();
        while (i.hasNext()) {
            load(settings, (String)i.next());
        }
        return settings;
    }

    /**
     * Reads the list of files for one key and loads them into settings, creating it when null.
     */
    public static Settings load(Settings settings, String key) throws DataException {
        if (settings == null) {
            settings = new Settings();
        }
        // An empty default stands for an unset property, which is reported as missing
        // configuration.
        String files = ContentSystem.getProperty(key, "");
        if (files.length() == 0) {
            throw new DataDatabaseException("Configuration not found: " + key);
        }
        try {
            if (log.isInfoEnabled()) {
                log.info(ConfigFile.toFormattedString(
                    "Loading database property files:", key, files));
            }
            // The file list string goes to Settings.load as it is; an IOException is rethrown with
            // both the key and its value.
            settings.load(files);
        } catch (IOException ioe) {
            throw new DataDatabaseException(
                "Unable to load database configuration properties: " + key + "=" + files, ioe);
        }
        if (log.isDebugEnabled()) {
            log.debug(settings.toFormattedString(
                "Database property values loaded:", key));
        }
        return settings;
    }

    public boolean isContentDatabase() {
        return isOptionSet(CONTENT);
    }

    public boolean isCreateDatabase() {
        return isOptionSet(CREATE);
    }

    public boolean isPortalDatabase() {
        return isOptionSet(PORTAL);
    }

    public boolean isConnectionPoolUsed() {
        return isOptionSet(POOL);
    }

    public boolean isCustomConfiguration() {
        return isOptionSet(CUSTOM);
    }

    private boolean isOptionSet(int option) {
        // True when any bit of option is set in options.
        return (options & option)!=0;
    }

    public Settings getSettings() {
        return settings;
    }

    public ConnectionContext getConnectionContext() {
        return connectionContext;
    }

    public Vendor getVendor() {
        return vendor;
    }

    public RdbmsPersistence getPersistence() {
        return persistence;
    }

    /** Global per-process immutable content database instance */

    private static RdbmsContext content;

    /** Global per-process immutable portal database instance */

    private static RdbmsContext portal;

    /** Log instance */

    private final static Log log = LogFactory.getLog(RdbmsContext.rdbmsContextClass==null ?
            RdbmsContext.rdbmsContextClass=loadClass("com.lansadex.content.rdbms.impl.RdbmsContext") : RdbmsContext.rdbmsContextClass);

    /** Configuration settings */

    private final Settings settings;

    /** Configuration options */

    private final int options;

    /** Connection context */

    private final ConnectionContext connectionContext;

    /** Vendor information */

    private final Vendor vendor;

    /** Persistence instance */

    private final RdbmsPersistence persistence;

    /**
     * Turns a ClassNotFoundException into an unchecked NoClassDefFoundError, so the call can sit
     * in field initialisers and expressions.
     */
    static Class loadClass(String s) {
        try {
            return Class.forName(s);
        }
        catch (ClassNotFoundException classnotfoundexception) {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }
    
    /**
     * Filled lazily by the class-literal lookups in this class.
     */
    static Class rdbmsContextClass;

    static Class contentPersistenceClass;

    static Class portalPersistenceClass;
}
