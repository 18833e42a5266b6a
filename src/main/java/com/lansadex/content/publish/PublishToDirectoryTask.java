/*
 * Publishes one content item and then registers it as a document card in a remote portal
 * directory, running as a ContentTask whose execute step does the work. Static settings for
 * refresh rate, broken-link deletion time and property refresh come from system properties through
 * init, and are shared by every task. Execute first publishes the item. It then either creates and
 * saves a new remote document when no existing card ID was given, or updates the properties and
 * folder membership of the existing card. The outcome, including any error thrown, is stored as a
 * Result that callers read through getResult.
 */
package com.lansadex.content.publish;

import com.lansadex.content.ContentException;
import com.lansadex.content.ContentSystem;
import com.lansadex.content.data.AttributeKeys;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.Publishable;
import com.lansadex.content.data.Siteable;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.security.error.ContentSecurityException;
import com.lansadex.content.util.file.FileUtilities;
import com.lansadex.content.util.task.ContentTask;
import com.lansadex.remote.crawler.TypeNamespace;
import com.lansadex.remote.prc.IDocumentManager;
import com.lansadex.remote.prc.IDocumentProperties;
import com.lansadex.remote.prc.IRemoteDocument;
import com.lansadex.remote.prc.IRemoteSession;
import com.lansadex.remote.prc.PortalException;
import com.lansadex.remote.prc.TimeInterval;
import com.lansadex.remote.prc.TimeIntervalUnit;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PublishToDirectoryTask
  extends ContentTask
{
  private static final Log LOG = LogFactory.getLog(PublishToDirectoryTask.class);
  /**
   * Null until init reads a valid setting; while null, execute sets no refresh rate on new cards.
   */
  private static TimeInterval refreshRate = null;
  /**
   * Same rule as refreshRate: while null, no broken-link deletion time is set on new cards.
   */
  private static TimeInterval brokenLinkDeletionTime = null;
  /**
   * Passed along with refreshRate; stays true unless init reads the property as false.
   */
  private static boolean doNotRefreshProperties = true;
  private Publishable item = null;
  private final IRemoteSession remoteSession;
  private final int[] targetFolderIDs;
  private int dataSourceId = -1;
  /**
   * A value of zero or below selects the create path in execute; a positive ID selects the update
   * path for that card.
   */
  private int existingCardID = -1;
  private String publishName = null;
  private String publishSummary = null;
  /**
   * When false, execute overrides the new document's name and description with publishName and
   * publishSummary.
   */
  private boolean useDefaults = true;
  /**
   * Null before execute runs; each way out of execute assigns it, including the catch-all, so it
   * is set once the task ends.
   */
  private Result result;
  
  /**
   * Leaves existingCardID at -1 and useDefaults true, so execute creates a new card with the
   * default name and description.
   */
  public PublishToDirectoryTask(IRemoteSession a_session, Publishable a_item, int[] a_target_folder_ids, int dataSourceId)
  {
    this.remoteSession = a_session;
    this.item = a_item;
    this.targetFolderIDs = a_target_folder_ids;
    this.dataSourceId = dataSourceId;
  }
  
  /**
   * Delegates session, item, folders and data source to the short constructor, then stores the
   * override texts and the card to update.
   */
  public PublishToDirectoryTask(IRemoteSession a_session, Publishable a_item, int[] a_target_folder_ids, int dataSourceId, String a_spa_name, String a_spa_description, boolean a_use_defaults, int existingCardID)
  {
    this(a_session, a_item, a_target_folder_ids, dataSourceId);
    this.publishName = a_spa_name;
    this.publishSummary = a_spa_description;
    this.existingCardID = existingCardID;
    this.useDefaults = a_use_defaults;
  }
  
  /**
   * Replaces the static values shared by all instances, so tasks that execute before it runs, or
   * when a property is unset, skip those portal settings.
   */
  public static void init()
  {
    refreshRate = getTimeInterval("PublishToDirectory.RefreshRate");
    brokenLinkDeletionTime = getTimeInterval("PublishToDirectory.BrokenLinkDeletionTime");
    doNotRefreshProperties = ContentSystem.getBoolProperty("PublishToDirectory.DoNotRefreshProperties", true);
  }
  
  /**
   * Parses values of the form "<count> <unit>", where unit is day, hour, minute, month, week or
   * year in any case; for example "2 hour" gives an interval of 2 hours. An absent or empty value,
   * an unknown unit such as "5 fortnight", a non-numeric count or a missing unit each yield null.
   */
  private static TimeInterval getTimeInterval(String a_property)
  {
    String propValue = ContentSystem.getProperty(a_property, null);
    TimeInterval result = null;
    if ((propValue == null) || (propValue.length() <= 0))
    {
      LOG.debug(a_property + "not set");
    }
    else
    {
      try
      {
        StringTokenizer tokens = new StringTokenizer(propValue, " ");
        if (tokens.hasMoreTokens())
        {
          // A count such as "abc" throws NumberFormatException here, and a value with one token
          // makes the next nextToken call throw; both reach the catch block.
          int units = new Integer(tokens.nextToken()).intValue();
          String unit = tokens.nextToken();
          TimeIntervalUnit units2 = null;
          if (unit != null) {
            unit = unit.trim();
          }
          if (unit.equalsIgnoreCase("day")) {
            units2 = TimeIntervalUnit.DAY;
          } else if (unit.equalsIgnoreCase("hour")) {
            units2 = TimeIntervalUnit.HOUR;
          } else if (unit.equalsIgnoreCase("minute")) {
            units2 = TimeIntervalUnit.MINUTE;
          } else if (unit.equalsIgnoreCase("month")) {
            units2 = TimeIntervalUnit.MONTH;
          } else if (unit.equalsIgnoreCase("week")) {
            units2 = TimeIntervalUnit.WEEK;
          } else if (unit.equalsIgnoreCase("year")) {
            units2 = TimeIntervalUnit.YEAR;
          } else {
            LOG.warn("The unit specified for property " + a_property + " is not valid.  Defaulting to null");
          }
          if (units2 != null) {
            result = new TimeInterval(units, units2);
          }
        }
      }
      catch (Throwable t)
      {
        // Any parse failure is logged with its cause and leaves result null, so the setting is not
        // applied.
        LOG.error("Could not read property " + a_property, t);
      }
    }
    return result;
  }
  
  public synchronized Result getResult()
  {
    return this.result;
  }
  
  private synchronized URL publish()
    throws ContentSecurityException, ContentException
  {
    this.item.publish(ContentSystem.out);
    return this.item.getPublishingUrl();
  }
  
  protected void execute() {
    // Starts as the given card ID so an early failure reports it; after a save it holds the new
    // card's ID for both success and error results.
    int cardID = this.existingCardID;
    try
    {
      LOG.info(new StringBuffer().append("Publishing Content Item \"").append(this.item.getName()).append("\" to the directory").toString());
      IDocumentManager portalDocManager = this.remoteSession.getDocumentManager();
      
      // Publishing runs before any directory call; if it throws, the outer catch records the error
      // and no document is created or updated.
      publish();
      
      boolean operationSucceeded = true;
      if (this.existingCardID <= 0)
      {
        LOG.debug(new StringBuffer().append("Creating new document in directory for Content Item \"").append(this.item.getName()).append("\"").toString());
        
        // Creates the document in all target folders under the given data source, keyed by the
        // item's UUID; name, type and language are then set on it before save.
        IRemoteDocument remoteDocument = portalDocManager.createRemoteDocument(this.targetFolderIDs, this.dataSourceId, this.item.getUUID(), true);
        
        if (!this.useDefaults)
        {
          remoteDocument.setOverrideName(this.publishName);
          remoteDocument.setOverrideDescription(this.publishSummary);
          
          if (LOG.isDebugEnabled())
          {
            LOG.debug(new StringBuffer().append("Setting document name = \"").append(this.publishName).append("\"").toString());
            LOG.debug(new StringBuffer().append("Setting document description = \"").append(this.publishSummary).append("\"").toString());
          }
        }
        
        String docNamespace = null;
        String docIdentifier = null;
        // A content item takes its type from a portal document identifier stored on its content
        // type, in the OTHER namespace, but only when the site's portal toolbox knows that
        // identifier in its other-type map.
        if ((this.item instanceof ContentItem))
        {
          docIdentifier = (String)((ContentItem)this.item).getContentType().getKeyedAttribute(AttributeKeys.PORTAL_DOC_IDENTIFIER);
          if (!((Siteable)this.item).getSite().getPortalToolbox().hasPortalOtherTypeMapIdentifier(docIdentifier))
          {
            LOG.warn(new StringBuffer().append("The document identifier \"").append(docIdentifier).append("\" referenced by the DET \"").append(((ContentItem)this.item).getContentType().getPath("/")).append("does not exist in the other type map.  Using default.").toString());
            docIdentifier = null;
          }
          docNamespace = TypeNamespace.OTHER.getCode();
        }
        // Covers items that are not ContentItems, identifiers rejected above and blank ones: the
        // type falls back to the file name taken from the publishing URL, in the FILE namespace.
        if ((docIdentifier == null) || (docIdentifier.trim().length() == 0))
        {
          docIdentifier = FileUtilities.getFileFromPath(this.item.getPublishingUrl().toString());
          docNamespace = TypeNamespace.FILE.getCode();
        }
        remoteDocument.setType(docNamespace, docIdentifier);
        
        if (LOG.isDebugEnabled())
        {
          LOG.debug(new StringBuffer().append("Setting document namespace = \"").append(docNamespace).append("\"").toString());
          LOG.debug(new StringBuffer().append("Setting document identifier = \"").append(docIdentifier).append("\"").toString());
        }
        
        // A DataException while reading the index language is logged at info level and setLanguage
        // is skipped; saving still goes ahead.
        if ((this.item instanceof ContentItem))
        {
          try
          {
            String language = ((ContentItem)this.item).getIndexLanguage();
            remoteDocument.setLanguage(language);
            if (LOG.isDebugEnabled()) {
              LOG.debug(new StringBuffer().append("Setting document language = \"").append(language).append("\"").toString());
            }
          }
          catch (DataException de) {
            LOG.info(new StringBuffer().append("Could not get language for item id=\"").append(this.item.getId()).append("\"").toString());
          }
        }
        
        // A returned ID of 0 counts as failure: the Result carries card ID 0 with no exception,
        // and none of the follow-up steps run.
        cardID = remoteDocument.save();
        if (cardID == 0)
        {
          this.result = new Result(cardID, null);
          operationSucceeded = false;
        }
        else
        {
          // Only with a non-zero ID is the item told its card and are the intervals read by init
          // applied.
          this.item.publishedToDirectory(cardID);
          if (refreshRate != null) {
            portalDocManager.setRefreshRate(cardID, refreshRate, doNotRefreshProperties);
          }
          if (brokenLinkDeletionTime != null) {
            portalDocManager.setBrokenLinkDeletionTime(cardID, brokenLinkDeletionTime);
          }
          IDocumentProperties dp = portalDocManager.queryDocumentProperties(cardID);
          // When the string value at index 5 ends with "/", the value at index 2 is appended to
          // it; the properties are written back either way.
          if (dp.getStringValue(5).endsWith("/")) {
            dp.setStringValue(5, new StringBuffer().append(dp.getStringValue(5)).append(dp.getStringValue(2)).toString());
          }
          portalDocManager.updateDocumentProperties(cardID, dp);
        }
      }
      else
      {
        // Only a PortalException is caught here and reported with the existing card ID; other
        // errors reach the outer catch, which reports the same ID.
        try
        {
          LOG.debug(new StringBuffer().append("Updating existing document in directory for Content Item \"").append(this.item.getName()).append("\"").toString());
          IDocumentProperties dp = portalDocManager.queryDocumentProperties(cardID);
          // Same trailing-slash check as on the create path, but here the value at index 1 is
          // appended.
          if (dp.getStringValue(5).endsWith("/")) {
            dp.setStringValue(5, new StringBuffer().append(dp.getStringValue(5)).append(dp.getStringValue(1)).toString());
          }
          portalDocManager.updateDocumentProperties(cardID, dp);
          // Folder IDs are optional on update: when null or empty, no folders are added to the
          // card.
          if ((this.targetFolderIDs != null) && (this.targetFolderIDs.length > 0))
            portalDocManager.addDocuments(cardID, this.targetFolderIDs);
        }
        catch (PortalException e) {
          this.result = new Result(cardID, e);
          operationSucceeded = false;
        }
      }
      if (operationSucceeded)
      {
        LOG.debug(new StringBuffer().append("Document succefully created/updated for Content Item \"").append(this.item.getName()).append("\"").toString());
        this.result = new Result(cardID, null);
      }
      else
      {
        LOG.debug(new StringBuffer().append("Failed to create/update document for Content Item \"").append(this.item.getName()).append("\"").toString());
      }
    }
    catch (Throwable t)
    {
      // Catches everything, including failures from publish and the portal calls, so execute never
      // throws; cardID holds whatever value it had reached.
      this.result = new Result(cardID, t);
    } }
  
  /**
   * Outcome of one task: a card ID and the error, if any; a null exception with a non-zero ID
   * means success, while ID 0 with no exception means save returned 0.
   */
  public static class Result {
    public int cardID = 0;
    public Throwable exception = null;
    
    public Result(int cardID, Throwable exception) {
      this.cardID = cardID;
      this.exception = exception;
    }
    
    /**
     * Renders "cardID=<id>, " followed by "exception=null", or by a line "exception:" and the full
     * stack trace.
     */
    public String toString() {
      StringWriter w = new StringWriter();
      PrintWriter out = new PrintWriter(w);
      out.print(new StringBuffer().append("cardID=").append(this.cardID).toString());
      out.print(", ");
      if (this.exception == null) {
        out.print("exception=null");
      }
      else {
        out.println("exception:");
        this.exception.printStackTrace(out);
      }
      out.flush();
      return w.toString();
    }
  }
}
