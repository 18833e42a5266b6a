package com.lansadex.content;

import com.lansadex.content.rdbms.connection.RdbmsConnection;
import com.lansadex.openfoundation.io.XPFile;
import com.lansadex.openfoundation.util.XPEnvironment;
import com.lansadex.openfoundation.util.XPException;
import com.lansadex.openfoundation.util.XPHashtable;
import com.lansadex.openkernel.impl.procman.OKProcessManagerService;
import com.lansadex.openkernel.procman.IOKProcess;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.logging.Log;

/**
 * Obtains the BeaHome directory and the checks performed by the OKProcessManagerService to determine if object count and expiration date limitations are exceeded.
 */
public final class Processor {

  /**
   * Used to setup error logging.
   */
  public static Log log = ContentSystem.log;

  
  /**
   * Set if there is an object creation limit.
   */
  private static boolean hasContentItemLimit = false;

  /**
   * Set if there is an expiration date.
   */
  private static boolean hasExpiration = false;

  /**
   * Setup the expiration date format.
   */
  private static SimpleDateFormat dateFormat = null;

  /**
   * Component value passed to the license check.
   */
  private final static String COMPONENT = "Publisher";

  /**
   * Product value passed to the license check.
   */
  private final static String PRODUCT = "AquaLogic Interaction Publisher";

  /**
   * Release value passed to the license check.
   */
  private final static String RELEASE = "6.4";
  
  /**
   * Name of the expiration license property.
   */
  private final static String EXPIRATION = "expiration";
  
  /**
   * Name of the content item limit license property.
   */
  private final static String CONTENTITEMS = "content_items";


  /**
   * Try to obtain the bea.home value set as a System property.
   * If that fails, default to an environment variable named BEA_HOME
   */
  private static String getBeaHome() {

    String beaHome = System.getProperty("bea.home");

    // A blank system property is treated the same as a missing one, so the environment variable is
    // tried.
    if (null == beaHome || beaHome.trim().equals("")) {
      beaHome = XPEnvironment.GetEnvironmentVariable("BEA_HOME");
      log.debug("BEA_HOME Environment variable = \"" + beaHome + "\"");
      if (null != beaHome && !beaHome.trim().equals("")) {
        // Stored trimmed as a system property, so later calls return it without reading the
        // environment again.
        System.setProperty("bea.home", beaHome.trim());
      } else {
        licCheckFailed("bea.home value has not been set.  Validation cannot be completed while the license file cannot be found.");
      }
    }
    
    log.debug("bea.home System property = \"" + System.getProperty("bea.home") + "\"");
    return System.getProperty("bea.home");
  }


  /**
   * Initializes the OK object which holds the license information.
   * A product file is created and passed to the OK memCheck method to 
   * determine whether an is valid BEA license exists.
   * The license information is parsed, stored in memory, and verified.
   */
  protected static void initialize() {
    if (log.isDebugEnabled()) {
      log.debug("Initializing service check...");
    }

    // The locale is used only for parsing. The pattern is numeric, e.g. "2030-01-31".
    dateFormat = new SimpleDateFormat("yyyy-MM-dd", ContentSystem.getLocale());
    
    XPHashtable properties = new XPHashtable();
    properties.PutElement("product", PRODUCT);
    properties.PutElement("release", RELEASE);
    properties.PutElement("component", COMPONENT);
  
    // getBeaHome may exit the JVM through licCheckFailed if no home directory is set.
    XPFile processPropertyFile = new XPFile(getBeaHome() + XPFile.GetPathSeparator() + "license.bea");
  
    if (!processPropertyFile.Exists()) {
      licCheckFailed("File could not be found: " + getBeaHome() + XPFile.GetPathSeparator() + "license.bea");
    }
    
    OKProcessManagerService processMgr = new OKProcessManagerService();    
    IOKProcess proc = null;
    
    try {
      proc = processMgr.memCheck(properties, processPropertyFile);
    } catch (XPException xpe) {
      licCheckFailed("Validation failed with error : " + xpe.toString());
    }

    if (null == proc) {
      licCheckFailed("No license found for " + PRODUCT + " " + RELEASE + ".");
    } else {
      log.debug(PRODUCT + " " + RELEASE + " process starting.");
      String expirationDate = proc.getProperty(EXPIRATION);
      String contentItems = proc.getProperty(CONTENTITEMS);
      
      // Check for unlimited expiration date or content item count.
      if (null != expirationDate && expirationDate.equalsIgnoreCase("never")) {
        // The value "never", in any case, turns off expiration checks.
        hasExpiration = false;
      } else {
        if (null == expirationDate) {
          // licCheckFailed exits the JVM, so setProperty below never receives null.
          licCheckFailed("Expiration value not found.");
        }
        hasExpiration = true;
        // The value is kept as a system property, and serverLicOkay and objectLicOkay read it from
        // there later.
        System.setProperty(EXPIRATION, expirationDate);
        // Check the expiration date now.
        serverLicOkay();
      }
      if (null != contentItems && contentItems.equalsIgnoreCase("unlimited")) {
        hasContentItemLimit = false;
      } else {
        if (null == contentItems) {
          licCheckFailed("Publisher object creation limit not found.");
        }
        hasContentItemLimit = true;
        System.setProperty(CONTENTITEMS, contentItems);
      }
    }
    log.debug("Product has been verified.");
  }


  /**
   * Presence of problem means check cannot be evaluated.
   * @return true only if the object creation limit and expiration date has not been reached
   */
  public static boolean licsOkay() {
    if (!hasContentItemLimit && !hasExpiration) {
      return true;
    }
    // Each check runs only for a limit that is set. serverLicOkay can exit the JVM instead of
    // returning false.
    if (objectLicOkay() && serverLicOkay()) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Retrieve the object count limit licensing data and compare it with the actual amount.
   */
  public static boolean objectLicOkay() {
    log.debug("Object validation.");
    if (!hasContentItemLimit) {
      return true;
    }
    log.debug("Product is not unlimited so object creation limit is being checked.");
    // A fixed number of extra items is allowed on top of the licensed count.
    int numberOfCIsAllowed = 323 + java.lang.Integer.parseInt(System.getProperty(CONTENTITEMS));
    boolean isOkay = true;
    int contentItemsFound = Processor.contentItemCount();

    // If the count query failed, contentItemCount returns -1, and that always passes this check.
    if (contentItemsFound >= numberOfCIsAllowed) {
      isOkay = false;
      log.error("The product allows for the creation of " + java.lang.Integer.parseInt(System.getProperty(CONTENTITEMS)) + " Content Items - the limit has been reached.");
    } else {
      log.debug("This product allows for the creation of " + (java.lang.Integer.parseInt(System.getProperty(CONTENTITEMS)) - contentItemsFound) + " more content items.");
    }
    return isOkay;
  }

  public static boolean serverLicOkay() {
    log.debug("Server validation.");
    boolean isOkay = true;
    long expirationTime = 0L;

    // Only check the expiration if it hasn't already been determined to be limitless.
    if (!hasExpiration) {
      return isOkay;
    }

    log.debug("Product is not unlimited so expiration is being checked.");
    try {
      // dateFormat is set only by initialize, so this must not run before initialize.
      expirationTime = (dateFormat.parse(System.getProperty(EXPIRATION))).getTime();
    } catch (ParseException pe) {
      licCheckFailed("Expiration time could not be parsed.\n" + pe.toString());
    }

    // Don't allow processing if the system's time is after the expiration time.
    if ((new Date()).getTime() > expirationTime) {
      isOkay = false;
      licCheckFailed("The product expired on " + System.getProperty(EXPIRATION) + ".");
    }
    return isOkay;
  }


  /**
   * Retrieves a count of the number of Content Items that exist in the content system.
   *
   * @return an <code>int</code> value, or -1 if the count could not be read
   */
  private static int contentItemCount() {
    int numberOfContentItems = -1;

    try {
      // Try to open a database connection.
      RdbmsConnection connection = new RdbmsConnection();
      Statement statement = connection.open();
      
      // Only rows with itemtype 3 are counted as content items.
      ResultSet results = statement.executeQuery("select count(*) from pcsdirectory where itemtype = 3");
      while (results.next()) {
        numberOfContentItems = results.getInt(1);
      }
      // These closes are skipped if the query throws, which leaves the connection open.
      results.close();
      statement.close();
          
      connection.close();
    } catch (SQLException se) {
      log.error("Database connection failed; could not get object count:\n" + se.getMessage());
      se.printStackTrace();
    }
    log.debug("Number of content items found: " + numberOfContentItems);
    return numberOfContentItems;
  }


  /**
   * Exit the application and let the user know about the problem.
   */
  private static void licCheckFailed(String logMessage) {
    log.error("The product check failed with the following error:");
    log.error(logMessage);
    ContentSystem.shutdown();
    // Exit status 0 is used even though this is a failure. ContentSystem is shut down first.
    System.exit(0);
  }
}
