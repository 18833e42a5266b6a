/*
 * Base for publishers that render items, write them to destination URLs and remove them again.
 * publish(TargetedContent) expands the template, adds any header and footer, rewrites inlined path
 * references, transfers the page through FileTransferAgent and then indexes it;
 * publish(TargetedProperty) streams a file or string property value. Both expire methods remove
 * the target and de-index it, but abort if the remove fails while the target still exists.
 * Publishing or expiring content records the item's file and image properties, and
 * getReferencedProperties merges these with the template expander's own set. Every
 * FileTransferAgent call sets the FTP user statically, so each set-user-then-act pair runs under a
 * lock on that class.
 */
package com.lansadex.content.publish.base;

import com.lansadex.content.ContentException;
import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.FilePropertyValue;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Publishable;
import com.lansadex.content.data.StructuredType;
import com.lansadex.content.data.Template;
import com.lansadex.content.data.util.DataAccessHelper;
import com.lansadex.content.interchange.impl.ImageTagParser;
import com.lansadex.content.publish.DestinationIOException;
import com.lansadex.content.publish.PublisherHeaderFooter;
import com.lansadex.content.publish.PublishingAbortedException;
import com.lansadex.content.publish.hps.DynamicPublisher;
import com.lansadex.content.publish.hps.HabladorPublisher;
import com.lansadex.content.util.file.FileTransferAgent;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/** Generic TargetedPublisher base
 */
public abstract class TargetedPublisher {
  /** The publisher implementing this context */
  protected final PublishingContext publishingContext;
  /** Output stream used for logging */
  protected final PrintStream log;
  /** Verbose publishing? */
  protected final boolean verbose;
  /** The template expander */
  protected PublishingTemplateExpander publishingTemplateExpander;
  /** The file transfer agent */
  protected FileTransferAgent fileTransferAgent;

  /** A list of properties referenced in this publishing job/folder/property. The TargetedPublisher
      collects the references during the content object publication process. */
  protected HashSet referencedProperties = new HashSet();

  /**
   * Each publisher builds its own template expander. getReferencedProperties later merges in the
   * properties that this expander gathered.
   */
  protected TargetedPublisher(PublishingContext publishingContext) throws ContentException {
    this.publishingContext = publishingContext;
    log = publishingContext.getLog();
    verbose = publishingContext.verboseLogging();
    publishingTemplateExpander = new PublishingTemplateExpander(publishingContext);
    fileTransferAgent = new FileTransferAgent();
  }

  /** Generic close method */
  public void close() {
    // no-op by default
  }

  public PublishingContext getPublishingContext() {
    return publishingContext;
  }

  // --- Create Objects (Targeted Classes)

  public abstract TargetedContext createTargetedContext(TargetedRoot targetedRoot, Publishable publishable, Template template) throws ContentException;
  /**
   * Subclasses build a context for each kind of target: a publishable rendered with a template, a
   * folder, or a single property. The context supplies the transfer and location URLs used below.
   */
  public abstract TargetedContext createTargetedContext(TargetedRoot targetedRoot, Folder folder) throws ContentException;
  public abstract TargetedContext createTargetedContext(TargetedRoot targetedRoot, PropertyReference property) throws ContentException;

  // --- Publish Methods (Generate Content & Transfer)

  /** Publishes rendered content to the targets for a non-folder */
  public void publish(TargetedContent targetedContent) throws ContentException {
    Publishable item = targetedContent.getItem();
    String itemName = targetedContent.getItemName();
    String content = publishingTemplateExpander.expand(targetedContent);

    PublisherHeaderFooter headerFooter = publishingContext.getHeaderFooter();
    if (headerFooter != null) {
      // The header and footer are added only when the context supplies them, in the order header,
      // expanded content, footer.
      content = headerFooter.getHeader(item) + content + headerFooter.getFooter(item);
    }

    // Fix relative path references for inlined content objects
    if (item instanceof ContentItem) {
      ContentItem contentItem = (ContentItem) item;
      DataAccessHelper dataAccessHelper = new DataAccessHelper(publishingContext.getSite());
      // The rewrite runs after the header and footer are added, so path references inside them are
      // also fixed against the item's container.
      ImageTagParser imageTagParser = new ImageTagParser(dataAccessHelper, contentItem.getContainer()); 
      content = imageTagParser.fixPathReferences(content);
    }

    if (verbose) {
      log.println("Transferring \"" + itemName + "\" to " + targetedContent.getTransferUrl().toExternalForm());
    }
    // The transfer comes before indexing, so a failed transfer throws DestinationIOException and
    // the page is never indexed.
    transferPage(targetedContent, content);
    PublishingIndexer.indexTargetedContent(targetedContent, content);
    if (verbose) {
      log.println(" Location of \"" + itemName + "\" is " + targetedContent.getLocationUrl().toExternalForm());
    }

    // Collect properties
    if (item instanceof ContentItem) {
      // Records the item's file and image properties so that getReferencedProperties reports them.
      collectProperties((ContentItem) item);
    }
  }

  protected void transferPage(TargetedContent targetedContent, String content) throws ContentException {
    transferPage(targetedContent, content, targetedContent.getTransferUrl());
  }

  /**
   * The overload with a URL lets subclasses send the page somewhere other than the context's
   * transfer URL.
   */
  protected void transferPage(TargetedContent targetedContent, String content, URL url) throws ContentException {
    try {
      // transfer rendered data at location of the item
      StringReader reader = new StringReader(content);
      synchronized (FileTransferAgent.class) {  // synchronize at the class level
        // Setting the user and transferring inside one synchronized block keeps another thread
        // from switching the static FTP user between the two calls.
        FileTransferAgent.setFtpUser(targetedContent.getTransferUserName(), targetedContent.getTransferPassword());
        FileTransferAgent.transfer(reader, url);
      }
    } catch (IOException e) {
      // Both IOException and IllegalArgumentException become DestinationIOException; a null url is
      // reported as an empty string.
      throw new DestinationIOException(targetedContent, url != null ? url.toString() : "", e);
    } catch (IllegalArgumentException e) {
      throw new DestinationIOException(targetedContent, url != null ? url.toString() : "", e);
    }
  }

  /** Adds the File & Image data properties of this contentItem to referencedProperties */
  protected void collectProperties(ContentItem item) throws ContentException {
    // Only properties whose type key is exactly "type.file" or "type.image" are recorded.
    String[] textKeys = { "type.file", "type.image" };

    // index counts every property in list order, matched or not, so each PropertyReference carries
    // the property's position in the type's list. For a list of [text, image, file], references
    // with index 1 and 2 are added.
    int index = 0;
    for (Iterator iter = ((StructuredType) item.getType()).getPropertyList().iterator(); iter.hasNext(); ) {
      StructuredType.Property property = (StructuredType.Property) iter.next();
      // Breaking out of the labelled block leaves the key loop after the first match, so each
      // property is added at most once and index += 1 still runs.
      the_keys: {
        String propTypeKey = property.getPropertyType().getTypeKey();
        for (int i = 0; i < textKeys.length; i++) {
          if (propTypeKey.equals(textKeys[i])) {
            referencedProperties.add(new PropertyReference(item, index));
            break the_keys;
          }
        }
      }
      index += 1;
    }
  }

  public HashSet getReferencedProperties() {
    // Returns a new set that unions this publisher's references with the expander's. Neither
    // source set is changed or cleared.
    HashSet propsToPublish = new HashSet(referencedProperties);
    propsToPublish.addAll(publishingTemplateExpander.getReferencedProperties());
    return propsToPublish;
  }

  /** Publishes property object value to the targets */
  public void publish(TargetedProperty property) throws ContentException {
    // getValue may already throw ContentRuntimeException on a database error or an unexpected
    // value type.
    Object value = property.getValue();
    String itemName = property.getItemName();
    String propName = property.getPropertyName();

    if (verbose && value != null) {
      log.println("Transferring \"" + propName + "\" of \"" + itemName + "\" to " + property.getTransferUrl().toExternalForm());
    }

    // Only a FilePropertyValue is indexed before transfer; strings are transferred without
    // indexing. A null value transfers and logs nothing, and any other type throws.
    if (value instanceof FilePropertyValue) {
      PublishingIndexer.indexTargetedFileProperty(property);
      publishFileProperty(property, (FilePropertyValue) value);
    } else if (value instanceof String) {
      publishStringProperty(property, (String) value);
    } else if (value != null) {
      throw new ContentRuntimeException("Unexpected property value type: " + value);
    }

    if (verbose && value != null) {
      log.println("Location of \"" + propName + "\" of \"" + itemName + "\" is " + property.getLocationUrl().toExternalForm());
    }
  }

  /**
   * The stream is closed in the finally block even when the transfer throws, and any failure while
   * closing is ignored. Only IOException is wrapped here.
   */
  protected void publishPropertyFromInputStream(TargetedProperty targetedProperty, InputStream is) throws ContentException {
    try {
      // transfer rendered data at location of the item
      synchronized (FileTransferAgent.class) {  // synchronize at the class level
        FileTransferAgent.setFtpUser(targetedProperty.getTransferUserName(), targetedProperty.getTransferPassword());
        FileTransferAgent.transfer(is, targetedProperty.getTransferUrl());
      }
    } catch (IOException e) {
      throw new DestinationIOException(targetedProperty, targetedProperty.getTransferUrl() != null ? targetedProperty.getTransferUrl().toString() : "", e);
    } finally {
      try {
        is.close();
      } catch (Throwable t) {}
    }
  }

  protected void publishFileProperty(TargetedProperty targetedProperty, FilePropertyValue prop) throws ContentException {
    // The contents stream is handed on, and publishPropertyFromInputStream takes care of closing
    // it.
    InputStream is = prop.getContents();
    publishPropertyFromInputStream(targetedProperty, is);
  }

  protected void publishStringProperty(TargetedProperty targetedProperty, String propValue) throws ContentException {
    DataAccessHelper dataAccessHelper = new DataAccessHelper(publishingContext.getSite());
    ContentItem contentItem = targetedProperty.getProperty().getContentItem();
    ImageTagParser imageTagParser = new ImageTagParser(dataAccessHelper, contentItem.getContainer()); 
    // As for content, path references are rewritten against the container of the property's item
    // before the text is encoded.
    propValue = imageTagParser.fixPathReferences(propValue);
    InputStream is = null;
    // The text is encoded as UTF-8. If that encoding is reported unsupported, the platform default
    // encoding is used instead.
    try {
      is = new ByteArrayInputStream(propValue.getBytes("UTF-8"));
    } catch (UnsupportedEncodingException e) {
      log.println("UTF-8 should be supported." + e);
      is = new ByteArrayInputStream(propValue.getBytes());
    }
    publishPropertyFromInputStream(targetedProperty, is);
  }

  // --- Expire Methods (Delete & De-Index)

  /** Expires published content from the targets for a non-folder */
  public void expire(TargetedContent targetedContent) throws ContentException {
    Publishable item = targetedContent.getItem();
    String itemName = targetedContent.getItemName();
    URL url = targetedContent.getTransferUrl();
    // A null transfer URL means the item has no destination. Removal is skipped, and nothing is
    // de-indexed or collected.
    if (url == null) {
      if (verbose) {
        log.println("Skipping removal of \"" + itemName + "\" as it has not been published.");
      }
      return;
    }

    if (verbose) {
      log.println("Removing \"" + itemName + "\" from " + url.toExternalForm());
    }
    boolean success = removePage(targetedContent);
    // A failed remove is an error only if the page still exists. A missing page counts as already
    // gone, and expiry continues and logs "File not found".
    if (!success && pageExists(targetedContent)) {
      throw new PublishingAbortedException("TargetedPublisher.expire(TargetedContent): Unable to remove page from location for unknown reason", "ExpirationDeleteFailed");
    }

    // The item is de-indexed only after the page has been removed or found absent; the abort above
    // stops it otherwise.
    PublishingIndexer.deindexTargetedContent(targetedContent);
    if (verbose) {
      if (success) {
        log.println(" Removed \"" + itemName + "\" from " + targetedContent.getLocationUrl().toExternalForm());
      } else {
        log.println(" Failed to remove \"" + itemName + "\" from " + targetedContent.getLocationUrl().toExternalForm() + ".  File not found");
      }
    }

    // Collect properties
    if (item instanceof ContentItem) {
      // As in publish, getReferencedProperties then also reports the expired item's file and image
      // properties.
      collectProperties((ContentItem) item);
    }
  }

  /** Expires published property from the targets */
  public void expire(TargetedProperty property) throws ContentException {
    // Property expiry follows the same skip, remove, existence check and de-index steps as content
    // expiry, but it collects no properties.
    String itemName = property.getItemName();
    String propName = property.getPropertyName();
    URL url = property.getTransferUrl();
    if (url == null) {
      if (verbose) {
        log.println("Skipping removal of \"" + propName + "\" of \"" + itemName + "\" as it has not been published.");
      }
      return;
    }

    if (verbose) {
      log.println("Expiring \"" + propName + "\" of \"" + itemName + "\" from " + url.toExternalForm());
    }
    boolean success = removePage(property);
    if (!success && pageExists(property)) {
      throw new PublishingAbortedException("TargetedPublisher.expire(TargetedProperty): Unable to remove page from location for unknown reason", "ExpirationDeleteFailed");
    }

    // As with content, the property is de-indexed by passing it in.
    PublishingIndexer.deindexTargetedProperty(property);
    if (verbose) {
      if (success) {
        log.println("Removed \"" + propName + "\" of \"" + itemName + "\" from " + property.getLocationUrl().toExternalForm());
      } else {
        log.println("Failed to remove \"" + propName + "\" of \"" + itemName + "\" from " + property.getLocationUrl().toExternalForm() + ". File not found");
      }
    }
  }

  // --- Support Methods (Used By Publish & Expire)

  protected boolean removePage(TargetedItem targetedItem) throws ContentException {
    // Returns whatever FileTransferAgent.remove reports. The expire methods treat false as "not
    // removed" and check existence next.
    try {
      synchronized (FileTransferAgent.class) {  // synchronize at the class level
        FileTransferAgent.setFtpUser(targetedItem.getTransferUserName(), targetedItem.getTransferPassword());
        return FileTransferAgent.remove(targetedItem.getTransferUrl());
      }
    } catch (IOException e) {
      throw new DestinationIOException(targetedItem, targetedItem.getTransferUrl() != null ? targetedItem.getTransferUrl().toString() : "", e);
    }
  }

  /**
   * Checked only after a failed remove, under the same class lock and user setting as the other
   * transfers.
   */
  protected boolean pageExists(TargetedItem targetedItem) throws ContentException {
    try {
      synchronized (FileTransferAgent.class) {  // synchronize at the class level
        FileTransferAgent.setFtpUser(targetedItem.getTransferUserName(), targetedItem.getTransferPassword());
        return FileTransferAgent.exists(targetedItem.getTransferUrl());
      }
    } catch (IOException e) {
      throw new DestinationIOException(targetedItem, targetedItem.getTransferUrl() != null ? targetedItem.getTransferUrl().toString() : "", e);
    }
  }

  /** Called when publishing a folder (to start) */
  public void publishing(TargetedFolder targetedFolder) {
    // no-op
  }

  /** Called when publishing a folder (to end) */
  public void published(TargetedFolder targetedFolder, boolean aborted) {
    // no-op
  }

  // --- Publisher Types
  public static final String HABLADOR = "hablador";
  public static final String DYNAMIC = "dynamic";

  /**
   * createPublishers builds one publisher for each of these keys, and isValidKey accepts only
   * these keys.
   */
  public static final String[] keys = {
    HABLADOR,
    DYNAMIC
  };

  /**
   * Each call constructs new publishers and maps each one from its key string.
   */
  public static HashMap createPublishers(PublishingContext publishingContext) throws ContentException {
    HashMap map = new HashMap();
    map.put(HABLADOR, new HabladorPublisher(publishingContext));
    map.put(DYNAMIC, new DynamicPublisher(publishingContext));
    return map;
  }

  /**
   * The match is exact and case-sensitive, so "Dynamic" is rejected. A null key throws
   * NullPointerException from key.equals.
   */
  public static boolean isValidKey(String key) {
    for (int i = 0; i < keys.length; i++) {
      if (key.equals(keys[i])) {
        return true;
      }
    }
    return false;
  }
}
