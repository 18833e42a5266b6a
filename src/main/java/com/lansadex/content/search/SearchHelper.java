/*
 * Static helpers tying content folders and items to the search index and portal gadgets. They
 * build local temp-file URLs for indexing, turn gadget access lists into a space-separated string,
 * and test whether a folder belongs to Community Templating. The removal methods bulk-delete or
 * enqueue deletions in the "PTCONTENT" index and log failures rather than throwing. A nested
 * thread calls doReconcile on a fixed interval, retrying failed index entries once the search
 * server reports no errors.
 */
package com.lansadex.content.search;

import com.bea.alui.search.api.StatusResponse;
import com.bea.alui.search.exceptions.SearchIOException;
import com.bea.alui.search.exceptions.SearchRequestException;
import com.bea.alui.search.exceptions.SearchSyntaxException;
import com.bea.alui.search.exceptions.SearchTokenizerException;
import com.bea.alui.search.exceptions.SearchUnknownTypeException;
import com.bea.alui.search.indexmanager.IIndexManager;
import com.bea.alui.search.indexmanager.IndexManagerAction;
import com.bea.alui.search.indexmanager.IndexManagerFactory;
import com.lansadex.content.ContentSystem;
import com.lansadex.content.ImplementationManager;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Folderable;
import com.lansadex.content.data.PortalToolbox;
import com.lansadex.content.data.PortletConfig;
import com.lansadex.content.data.Unique;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.impl.RdbiPortalAccessListEntry;
import com.lansadex.content.publish.Publisher;
import com.lansadex.content.util.portal.PortletId;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SearchHelper {
  private static Log LOG = LogFactory.getLog(SearchHelper.class);
  /**
   * Pause between reconcile passes in milliseconds: 600000 ms is ten minutes.
   */
  private static final long RECONCILE_THREAD_SLEEP_TIME = 600000;


  /**
   * Temp file name is the item's id code plus the source file's extension, placed under the
   * absolute form of the "SearchServer.TempPath" property. For example, file "/docs/report.pdf"
   * with id code "abc" gives ".../abc.pdf".
   */
  public static URL generateTempURL(URL url, Unique.Id uid)
      throws MalformedURLException, DataException {
    int lastDot = url.getFile().lastIndexOf(".");
    URL tempURL = null;
    try {
      String fileExtension = url.getFile().substring(lastDot);
      String tempFileName = uid.getIdCode() + fileExtension; 
      tempURL = new URL("file://localhost/" + new java.io.File(ContentSystem.getProperty("SearchServer.TempPath")).getAbsolutePath()
          + "/" + tempFileName);
    }
    catch (StringIndexOutOfBoundsException obe) {
      // With no dot in the file part, lastIndexOf returns -1 and substring(-1) throws, which
      // surfaces here as a MalformedURLException.
      throw new MalformedURLException();
    }
    return tempURL;
  }

  
  /**
   * Same as the two-argument form, but the property index sits between id code and extension, so
   * "/docs/report.pdf", id code "abc" and index 2 give ".../abc.2.pdf" and several properties of
   * one item get distinct files.
   */
  public static URL generateTempURL(URL url, Unique.Id uid, int propertyIndex)
      throws MalformedURLException, DataException {
    int lastDot = url.getFile().lastIndexOf(".");
    URL tempURL = null;
    try {
      String fileExtension = url.getFile().substring(lastDot);
      String tempFileName = uid.getIdCode() + "." + String.valueOf(propertyIndex) + fileExtension; 
      tempURL = new URL("file://localhost/" + new java.io.File(ContentSystem.getProperty("SearchServer.TempPath")).getAbsolutePath()
          + "/" + tempFileName);
    }
    catch (StringIndexOutOfBoundsException obe) {
      throw new MalformedURLException();
    }
    return tempURL;
  }


  /**
   * Used to retrieve the gadgetId from a Folder attribute.
   */
  public static int getCommunityTemplatingGadgetId(Folder folder) throws DataException {
    // The folder's "PT-Gadget-ID" keyed attribute holds a PortletId, and its objectId is the
    // gadget id returned.
    PortletId portletId = (PortletId) folder.getKeyedAttribute("PT-Gadget-ID");
    int gid = -1;
    gid = portletId.objectId;
    return gid;
  }

  
  public static String getGadgetACLString(int gadgetId, PortalToolbox ptb) throws DataException {
    // Builds one token per access entry. For example, entries (class 1, id 5) and (class 2, id 7)
    // give "u5 7".
    StringBuffer gadgetACL = new StringBuffer();
    Iterator iterACLs = ptb.getGadgetACLByGadgetId(gadgetId).iterator();
    while (iterACLs.hasNext()) {
      RdbiPortalAccessListEntry acl = (RdbiPortalAccessListEntry) iterACLs.next();
      // class id 1 entries get a "u" prefix, class id 2 entries are written as is
      if (acl.getClassId() == 1) {
        gadgetACL.append("u" + acl.getObjectId());
      }
      else if (acl.getClassId() == 2) {
        gadgetACL.append(acl.getObjectId());
      }
      // The space is added whenever more entries follow, so an entry with any other class id adds
      // no text but still contributes a separator.
      if (iterACLs.hasNext()) {
        gadgetACL.append(" ");
      }
    }
    return gadgetACL.toString();
  }
  
  
  /**
   * Returns the portlet ids of the associated portlets, in the order the collection iterates them.
   */
  public static List getGadgetIds(Folderable folderable) throws DataException {
    Collection portlets = folderable.getAssociatedPortlets();
    List ids = new ArrayList();
    Iterator iter = portlets.iterator();
    while (iter.hasNext()) {
      ids.add(((PortletConfig) iter.next()).getPortletId());
    }
    return ids;
  }


  /**
   * Returns null, after logging, when no Publisher implementation is configured, so callers must
   * handle a null result.
   */
  protected static Publisher getPublisher() {
    Publisher publisher = null;
    try {
      publisher = (Publisher)ImplementationManager.getImplementationFor(Publisher.class);
    }
    catch (ImplementationManager.NotConfiguredException e) {
      LOG.error("Failed to get publisher", e);
    }
    return publisher;
  }
  
  
  /**
   * Determines if a Folder lies in the Community Templating section and
   * carries the Community Templating gadget attribute.
   */
  public static boolean isFolderLinkedToCommunityTemplating(Folder folder) {
    Folder ctSection = null;
    Folder thisSection = null;
    
    // check to see if the CT section is defined
    try {
      // A site without a Community Templating section, or a lookup failure, means the folder
      // cannot be linked.
      ctSection = folder.getSite().getCommunityTemplatingSection();
      if (ctSection == null)
        return false;
    }
    catch (DataException de) {
      return false;
    }
    
    // look up the section folder of the folder passed in
    try {
      thisSection = folder.getSectionFolder();
    }
    catch (DataException de) {
      return false;
    }
    
    // if the folder's section is the CT section, then check if 
    // the folder of interest contains the CT attribute.
    if ((thisSection != null) && (thisSection.equals(ctSection))){
      PortletId pId = null;
      try {
        pId = (PortletId) folder.getKeyedAttribute("PT-Gadget-ID"); 
      } 
      catch (DataException de){
      }
      if (pId != null) {
        // the folder is linked to community templating
        return true;
      }
    }
    
    return false;
  }
  



  /**
   * Runs doReconcile at once on start, then every ten minutes. Any Throwable, including an
   * InterruptedException from the sleep, is logged and ends the loop, and with it the thread.
   */
  public static class ContentReconcileThread extends Thread {

    public void run() {
      LOG.info("Starting Reconcile Thread");
      try {
        while(true) {
          doReconcile();
          Thread.sleep(RECONCILE_THREAD_SLEEP_TIME);
        }
      }
      catch (Throwable e) {
        LOG.error("Exception caught in reconcile thread:", e);
      }
    }

  }


  /**
   * Removes the search index entry for this UUID.
   */
  public static void removeItemFromIndex(String itemUUID) {
    try {
      IIndexManager indexManager = IndexManagerFactory.getIndexManager();

      // Entries whose "parent" field is this UUID are bulk-deleted before the item's own DELETE is
      // enqueued.
      removePropertiesFromIndex(itemUUID, indexManager);

      if (indexManager.isSearchUp()) {
      }
      else {
      }
      indexManager.enqueue(itemUUID, "PTCONTENT", IndexManagerAction.DELETE, null);
    }
    catch (Exception e) {
      // All failures are logged and swallowed, so callers never see an exception from this
      // removal.
      LOG.error(e.getMessage(), e);
    }
  }

  public static void removePropertiesFromIndex(String uuid, IIndexManager indexManager) {
    try {
      if (indexManager.isSearchUp()) {
      }
      else {
      }
    }
    catch (SearchUnknownTypeException ute) {
      LOG.error(ute.getMessage(), ute);
    }
    try {
      // Deletes every "PTCONTENT" entry whose "parent" field matches the UUID, using "en" as the
      // language. Each search exception type is logged separately and not rethrown.
      indexManager.bulkDelete("PTCONTENT", "parent", uuid, "en");
    }
    catch (SearchTokenizerException te) {
      LOG.error(te.getMessage(), te);
    }
    catch (SearchRequestException re) {
      LOG.error(re.getMessage(), re);
    }
    catch (SearchSyntaxException se) {
      LOG.error(se.getMessage(), se);
    }
    catch (SearchIOException ioe) {
      LOG.error(ioe.getMessage(), ioe);
    }
  }

  /**
   * Removes the search index entries belonging to this section.
   */
  public static void removeSectionFromIndex(Folder section) {
    IIndexManager indexManager = null;
    try {
      // The index manager is fetched in its own try block, so a failure here is logged before the
      // bulk delete below is attempted.
      indexManager = IndexManagerFactory.getIndexManager();
      if (indexManager.isSearchUp()) {
      }
      else {
      }
    }
    catch (Exception e) {
      LOG.error(e.getMessage(), e);
    }
    try {
      String uuid = section.getUUID();
      // Deletes every "PTCONTENT" entry whose "section" field equals the section folder's UUID.
      indexManager.bulkDelete("PTCONTENT", "section", uuid, "en");
    }
    catch (DataException de) {
      LOG.error(de.getMessage(), de);
    }
    catch (SearchTokenizerException te) {
      LOG.error(te.getMessage(), te);
    }
    catch (SearchRequestException re) {
      LOG.error(re.getMessage(), re);
    }
    catch (SearchSyntaxException se) {
      LOG.error(se.getMessage(), se);
    }
    catch (SearchIOException ioe) {
      LOG.error(ioe.getMessage(), ioe);
    }

  }

  private static void doReconcile() {
    try {
      IIndexManager indexManager = IndexManagerFactory.getIndexManager();
      // Uses the uncached availability check so each pass sees the server's current state, and
      // does nothing unless entries have failed.
      if (indexManager.isSearchUpUncached()) {
        if (indexManager.getNumFailedEntries() > 0) {
          try {
            StatusResponse response = indexManager.getServerStatus();
            // Failures are retried only when the status response exists and reports zero total
            // errors. Otherwise the refusal is written to both the index manager log and this
            // class's log.
            if (response != null && response.getNumTotalErrors() == 0) {
              indexManager.log("Search Server is up and reports no errors, reconciling now.");
              LOG.info("Search Server is up and reports no errors, reconciling now.");
              indexManager.retryFailures();
            }
            else {
              indexManager.log("Search Server responds to ping but reports errors.");
              LOG.error(
                  "Unable to reconcile: Search Server responds to ping but reports errors.");
            }
          }
          catch (Throwable e) {
            // Errors inside a reconcile are caught here so one bad pass does not end the reconcile
            // thread.
            LOG.error("Exception caught while doing a reconcile: ", e);
            indexManager.log("Exception caught while doing a reconcile: "
                + e.getClass() + " " + e.getMessage());
          }
        }
      }
    }
    catch (Exception e) {
      LOG.error(e.getMessage(), e);
    }
  }

}
