/*
 * Reads settings from the "configuration" resource bundle, loaded once when the class initializes,
 * and opens a JDBC connection from them. getConnection gathers host, port, credentials, SID and
 * type through getString, then registers the matching driver and assembles the URL.
 */
package net.pritadex.utility;

import com.microsoft.jdbc.sqlserver.SQLServerDriver;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.jdbc.driver.OracleDriver;

/**
 * A common class that handles accessing the configuration file, and opening
 * the database connection described by it.
 */
public class Configuration {

    private static final String BUNDLE_NAME = "configuration";

    /**
     * If the bundle cannot be found, getBundle throws MissingResourceException here and the class
     * fails to initialize.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    // These constants are used to get the Strings for specific configuration values
    public static final String CONFIG_DB_HOST_NAME = "dbhost";
    public static final String CONFIG_DB_PORT = "dbport";
    public static final String CONFIG_DB_NAME = "dbname";
    public static final String CONFIG_DB_SID = "dbsid";
    public static final String CONFIG_DB_TYPE = "dbtype";
    public static final String CONFIG_DB_USERNAME = "dblogin";
    public static final String CONFIG_DB_PASSWORD = "dbpassword";
    public static final String CONFIG_DB_TABLE = "dbtable";
    public static final String CONFIG_DIRECTORY_ID = "directoryId";
    public static final String CONFIG_DEBUG_MODE = "debug";
    public static final String CONFIG_PUBLISH_TARGET = "publishTarget";

    private Configuration() {
    }

    public static String getString(String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            // An absent key yields an empty string, so callers cannot tell a missing setting from
            // a blank one.
            return "";
        }
    }

    public static Connection getConnection() {
        Connection connection = null;
        String dbhost = getString(CONFIG_DB_HOST_NAME);
        String dbport = getString(CONFIG_DB_PORT);
        String dbuser = getString(CONFIG_DB_USERNAME);
        String dbpassword = getString(CONFIG_DB_PASSWORD);
        String dbsid = getString(CONFIG_DB_SID);
        String dbtype = getString(CONFIG_DB_TYPE);
        
        String dbstring = "";
        try {
        	// Matching is case-sensitive; any other type, including a missing one, returns null
        	// without connecting.
        	if ("oracle".equals( dbtype )) {
        		DriverManager.registerDriver(new OracleDriver());
        		dbstring = "oracle:thin";
        		dbhost = "@"+ dbhost;
        		// For example, host db1, port 1521 and SID ORCL give
        		// jdbc:oracle:thin:@db1:1521:ORCL.
        		dbsid = ":"+ dbsid;

        	} else if ("sqlserver".equals( dbtype )) {
        		DriverManager.registerDriver(new SQLServerDriver());
        		dbstring = "microsoft:sqlserver";
        		dbhost = "//"+dbhost;
        	} else {
        		return null;
        	}
			connection = DriverManager.getConnection("jdbc:" + dbstring + ":" + dbhost + ":" + dbport + dbsid, dbuser, dbpassword);
		} catch (SQLException ex) {
			// The failure is only printed and connection stays null.
			System.out.println("Problem connecting to database.");
			ex.printStackTrace();
		}
        
        
        return connection;
    }
}
