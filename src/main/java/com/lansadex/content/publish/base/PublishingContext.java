/*
 * Bundles the state for one run of publishing, previewing, expiring or unexpiring an item: the
 * settings site named Publisher, the log, the operation type and a registry of targeted publishers
 * keyed by publisher name. Callers turn a Publishable, Folder, Template or property reference into
 * a targeted item. The destination store gives the item's root, and the targeted publisher
 * registered for that root's site builds the context. Static helpers format failure messages by
 * operation type and write them to a log stream. Call close when done so that each targeted
 * publisher gets closed.
 */
package com.lansadex.content.publish.base;

import com.lansadex.content.ContentException;
import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.ContentSystem;
import com.lansadex.content.data.AccountUser;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.ContentType;
import com.lansadex.content.data.DataAccess;
import com.lansadex.content.data.DataAccessApi;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Nameable;
import com.lansadex.content.data.Publishable;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.Siteable;
import com.lansadex.content.data.StructuredType;
import com.lansadex.content.data.Template;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.publish.DestinationIOException;
import com.lansadex.content.publish.MissingTemplateException;
import com.lansadex.content.publish.Publisher;
import com.lansadex.content.publish.PublisherHeaderFooter;
import com.lansadex.content.publish.TemplateNotPublishableException;

import java.io.PrintStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

/**
 * A context object that provides information and services required to publish
 * a given item.
 */
public class PublishingContext {

  protected final Publisher publisher;
  protected final Site site;
  protected final Publishable item;
  /**
   * Stays null with the constructor shown here, so getItemLocale returns null.
   */
  protected final Locale itemLocale;
  protected final PrintStream log;
  protected final PublisherHeaderFooter headerFooter;
  protected final boolean verbose;
  /**
   * Holds one of PUBLISH, PREVIEW, EXPIRE or UNEXPIRE, and selects the message prefix when
   * exceptions are logged through the instance methods.
   */
  protected final String type;
  protected final TemplateFinder templateFinder;
  protected final DestinationStore store;
  /**
   * Maps a publisher key string to its TargetedPublisher. It is built once in the constructor and
   * read by lookupTargetedPublisher, getTargetedPublishers and close.
   */
  protected final HashMap targetedPublishers;
  /**
   * Each context creates its own PreviewMap, so contexts do not share preview state.
   */
  protected PreviewMap previewMap = new PreviewMap();


  // CONSTANTS
  public final static String PUBLISH = "publish";
  public final static String PREVIEW = "preview";

  // publisher operations
  public static final String EXPIRE = "expire";
  public static final String UNEXPIRE = "unexpire";

  /**
   * Get the correct type of error message based on the which type of
   * publisher operation is being requested.
   * @param type one of PREVIEW, PUBLISH, EXPIRE or UNEXPIRE.
   */
  protected static String getErrorType(String type)
  {
    String errorType;
    // The check calls equals on the argument, so a null type throws NullPointerException. Any
    // string that matches none of the first three gets the unexpire message.
    if(type.equals(PREVIEW))
    {
      errorType = PREVIEW_ERROR;
    }
    else if(type.equals(PUBLISH))
    {
      errorType = PUBLISH_ERROR;
    }
    else if(type.equals(EXPIRE))
    {
      errorType = EXPIRE_ERROR;
    }
    else //UNEXPIRE
    {
      errorType = UNEXPIRE_ERROR;
    }
    return errorType;
  }

  /**
   * Get the correct type of action message based on the which type of
   * publisher operation is being requested.
   * @param type one of PREVIEW, PUBLISH, EXPIRE or UNEXPIRE.
   */
  public static String getActionType(String type)
  {
    String actionType;
    if(type.equals(PREVIEW))
    {
      actionType = PREVIEW_ACTION;
    }
    else if(type.equals(PUBLISH))
    {
      actionType = PUBLISH_ACTION;
    }
    else if(type.equals(EXPIRE))
    {
      actionType = EXPIRE_ACTION;
    }
    else //UNEXPIRE
    {
      actionType = UNEXPIRE_ACTION;
    }
    return actionType;
  }

  // MESSAGE CONSTANTS
  protected static final String PREVIEW_ERROR = "Unable to preview \"";
  protected static final String PUBLISH_ERROR = "Unable to publish \"";
  protected static final String EXPIRE_ERROR = "Unable to expire \"";
  protected static final String UNEXPIRE_ERROR = "Unable to unexpire \"";
  protected static final String PREVIEW_ACTION = "Previewed";
  protected static final String PUBLISH_ACTION = "Published";
  protected static final String EXPIRE_ACTION = "Expired";
  protected static final String UNEXPIRE_ACTION = "Unexpired";



  /**
   * Create a publishing context (framework level)
   */
  public PublishingContext(
    Publisher publisher,
    Publishable item,
    PrintStream log,
    String type,
    PublisherHeaderFooter headerFooter,
    boolean useImageTargetForFolders)
    throws ContentException
  {
    this.publisher = publisher;

    // Get the current user.
    AccountUser user = DataAccess.getApi(((Siteable) item).getSite().getContext()).getCurrentUser();
    // The user comes from the context of the item's own site, but the site read next is the one
    // named Publisher, not the item's site.
    DataAccessApi da = DataAccess.getApi(this, user);

    // get site for Publisher settings
    this.site = da.getSite("Publisher");

    this.item = item;
    this.log = log;
    // The property is read once per context, so a change applies only to contexts created
    // afterwards.
    this.verbose = ContentSystem.getBoolProperty("VerbosePublishingLog", false);
    this.type = type;
    this.headerFooter = headerFooter;
    this.itemLocale = null;

    // DestinationProperties and createPublishers both receive this context before the constructor
    // returns. The fields assigned above are already set then, but targetedPublishers is still
    // null while createPublishers runs.
    this.templateFinder = new SimpleTemplateFinder();
    this.store = new DestinationProperties(this, useImageTargetForFolders);
    this.targetedPublishers = TargetedPublisher.createPublishers(this);
  }


  public void close()
  {
    // Each close runs in its own try, so one failing publisher does not stop the rest from
    // closing. Failures are dropped without logging.
    Iterator iterator = targetedPublishers.values().iterator();
    while( iterator.hasNext() )
    {
      try
      {
        ((TargetedPublisher) iterator.next()).close();
      }
      catch( Exception x )
      {
        // ignore
      }
    }
  }


  public Site getSite()
  {
    return this.site;
  }


  public Publishable getItem()
  {
    return this.item;
  }


  public Locale getItemLocale()
  {
    return this.itemLocale;
  }


  public PublisherHeaderFooter getHeaderFooter() {
    return this.headerFooter;
  }


  public PrintStream getLog()
  {
    return this.log;
  }


  public boolean verboseLogging()
  {
    return this.verbose;
  }


  /**
   * Returns the type of this context:
   * {@link #PUBLISH}, {@link #PREVIEW},
   * {@link #EXPIRE}, {@link #UNEXPIRE}
   */
  public String getType()
  {
    return this.type;
  }


  /**
   * Get a targeted item for the given item
   */
  public TargetedItem getTargetedItem(Publishable item)
    throws ContentException
  {
    TargetedItem targetedItem = null;

    // A content item whose type is both a system type and publishable is treated as its property
    // at index 0, so it resolves to a TargetedProperty. Other content items fall through to the
    // template lookup below.
    if( item instanceof ContentItem )
    {
      ContentItem contentItem = (ContentItem) item;
      ContentType contentType = (ContentType) contentItem.getType();

      if( contentType.isSystemType() && contentType.isPublishable() )
      {
        PropertyReference propRef = new PropertyReference(contentItem, 0);
        targetedItem = getTargetedItem(propRef);
      }
    }

    if( targetedItem == null )
    {
      if( item instanceof Folder )
      {
        targetedItem = getTargetedItem((Folder) item);
      }
      else if( item instanceof Template )
      {
        // A template is published as itself, standing in as both the item and the template.
        if( !item.isPublishable() )
        {
          throw new TemplateNotPublishableException(
            getClass().getName()+".getTargetedItem(Publishable): "+
              "Template is not publishable: "+item.getName(),
            item);
        }
        targetedItem = getTargetedItem(item, (Template) item);
      }
      else
      {
        // Ordinary items get their template from getTemplate, which throws
        // MissingTemplateException if none matches.
        targetedItem =
          getTargetedItem(item, getTemplate(item));
      }
    }

    return targetedItem;
  }


  public Template getTemplate(Publishable item)
    throws ContentException
  {
    String name = item.getName();
    Collection templates = this.templateFinder.findTemplates(item);
    // An empty result is raised as an exception rather than returned as null, so content is never
    // targeted without a template.
    if( templates.size()==0 )
    {
      throw new MissingTemplateException(
        getClass().getName()+".findTemplate(Publishable): "+
        "No template is available for this publishable item: "+name,
        item);
    }

    // When several templates match, the first one is used.
    if( templates.size()>1 )
    {
      this.log.println(
        "Multiple templates are available for the publication of: "+name);
      this.log.println(
        "Selecting the first template from the following list of templates:");
      Iterator iterator = templates.iterator();
      while( iterator.hasNext() )
      {
        Nameable template = (Nameable) iterator.next();
        log.println("\t"+template.getName());
      }
    }
    // The choice follows the finder's iteration order. For example, with matches A then B, both
    // names are logged and A is returned.
    return (Template) templates.iterator().next();
  }


  /**
   * Gets a targeted item for the item using the specified template
   */
  public TargetedContent getTargetedItem(Publishable item, Template template)
    throws ContentException
  {
    // All three overloads resolve the same way. The store gives the destination root, TargetedRoot
    // wraps it, and the publisher registered under the root site's publisher key creates the
    // targeted context.
    DestinationRoot destinationRoot = this.store.getRoot(item);
    TargetedRoot targetedRoot = new TargetedRoot(this, destinationRoot);
    TargetedPublisher targetedPublisher =
      this.lookupTargetedPublisher(destinationRoot.site.publisher);
    TargetedContext targetedContext = targetedPublisher.createTargetedContext(
      targetedRoot, item, template);
    return new TargetedContent(targetedContext, item, template);
  }


  public TargetedFolder getTargetedItem(Folder folder)
    throws ContentException
  {
    DestinationRoot destinationRoot = this.store.getRoot(folder);
    TargetedRoot targetedRoot = new TargetedRoot(this, destinationRoot);
    TargetedPublisher targetedPublisher =
      this.lookupTargetedPublisher(destinationRoot.site.publisher);
    TargetedContext targetedContext = targetedPublisher.createTargetedContext(
      targetedRoot, folder);
    return new TargetedFolder(targetedContext, folder);
  }


  public TargetedProperty getTargetedItem(PropertyReference property)
    throws ContentException
  {
    DestinationRoot destinationRoot = this.store.getRoot(property);
    TargetedRoot targetedRoot = new TargetedRoot(this, destinationRoot);
    TargetedPublisher targetedPublisher =
      this.lookupTargetedPublisher(destinationRoot.site.publisher);
    TargetedContext targetedContext = targetedPublisher.createTargetedContext(
      targetedRoot, property);
    return new TargetedProperty(targetedContext, property);
  }


  public Collection getTargetedPublishers()
  {
    // Returns a live view of the map's values, so changes to the map show through it.
    return this.targetedPublishers.values();
  }


  public TargetedPublisher lookupTargetedPublisher(String publisherKey)
  {
    return (TargetedPublisher) this.targetedPublishers.get(publisherKey);
  }


  public void logException(Publishable item, Exception e) {
	  // Uses this context's own operation type for the message prefix.
	  logException(item, e, this.log, type);
  }


  public void logException(Publishable item, Exception e, String type) {
	  logException(item, e, this.log, type);
  }

  public void logException(PropertyReference property, Exception e, String type) {
	  logException(property, e, this.log, type);
  }


  public static void logException(Publishable item, Exception e, PrintStream log, String type)
  {
    logException(getItemName(item), e, log, type);
  }


  public static void logException(PropertyReference property, Exception e, PrintStream log, String type)
  {
    // The inner quotes join the two names, so the logged line reads, for example, Unable to
    // publish "Body" for "News": followed by the exception, once the prefix and suffix are added.
    logException(getPropertyName(property)+"\" for \""+getItemName(property), e, log, type);
  }


  private static void logException(String name, Exception e, PrintStream log, String type)
  {
    // Any Throwable raised while writing, including one from a null log, is swallowed so that
    // logging never breaks the run.
    try
    {
      // A DestinationIOException prints only its toString. A ContentException with a user message
      // gets a one-line operation prefix. Anything else gets a full stack trace.
      if( e instanceof DestinationIOException )
      {
        log.println(e.toString());
      }
      else if( (e instanceof ContentException) &&
               ((ContentException) e).hasUserMessage() )
      {
        log.println(getErrorType(type)+name+"\": "+e);
      }
      else
      {
        e.printStackTrace(log);
      }
    }
    catch( Throwable x )
    {
      // Can't find anywhere to log exceptions
    }
  }



  public static String getItemName(Publishable item)
  {
    try
    {
      return item.getName();
    }
    catch( DataException e )
    {
      // DataException is checked, and wrapping it in ContentRuntimeException lets these helpers be
      // called without a throws clause.
      throw new ContentRuntimeException(
          "Unexpected database exception "+e);
    }
  }

  public static String getItemName(PropertyReference property)
  {
    try
    {
      return property.getContentItem().getName();
    }
    catch( DataException e )
    {
      throw new ContentRuntimeException(
          "Unexpected database exception "+e);
    }
  }


  public static String getPropertyName(PropertyReference property)
  {
    try
    {
      ContentType type = (ContentType) property.getContentItem().getType();
      StructuredType.Property structuredProperty = (StructuredType.Property)
          type.getPropertyList().get(property.getPropertyIndex());
      return structuredProperty.getName();
    }
    catch( DataException e )
    {
      throw new ContentRuntimeException(
          "Unexpected database exception "+e);
    }
  }

  /**
   * Get the PreviewMap associated with this context.
   */
  public PreviewMap getPreviewMap() {
    return this.previewMap;
  }
}
