/*
 * Publishes content objects by rendering them and shipping the results, and also serves previews
 * and a dynamic mode that returns rendered text instead of shipping it. Each public entry point
 * builds a request context layered over a static base context of shared interpreters, dispatcher,
 * monitor and template chooser, then walks the requested object and, round by round, the objects
 * it references, depends on or contains. Content items are rendered per template family through
 * the item interpreter, while system items and property references ship a stored file or string,
 * and every output passes through locateAndTransfer, which derives locators and hands the data on.
 * Instance fields hold the state of the running request, so the public methods are synchronized
 * and an instance handles one request at a time.
 */
package com.lansadex.content.publish.mt;

import com.lansadex.content.ContentException;
import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.ContentSystem;
import com.lansadex.content.ContextHelper;
import com.lansadex.content.ContextKeys;
import com.lansadex.content.ImplementationManager;
import com.lansadex.content.NotImplementedYetException;
import com.lansadex.content.data.AccountUser;
import com.lansadex.content.data.AttributeKeys;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.DataType;
import com.lansadex.content.data.Family;
import com.lansadex.content.data.FilePropertyValue;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Folderable;
import com.lansadex.content.data.ItemInterpreter;
import com.lansadex.content.data.KeyedAttributes;
import com.lansadex.content.data.Publishable;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.Siteable;
import com.lansadex.content.data.StructuredType;
import com.lansadex.content.data.Template;
import com.lansadex.content.data.TemplateInterpreter;
import com.lansadex.content.data.TypedItem;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.publish.EmptyHeaderFooter;
import com.lansadex.content.publish.FileShipper;
import com.lansadex.content.publish.FileTransferAgentLocatorFileShipper;
import com.lansadex.content.publish.FileTransferAgentPageDispatcher;
import com.lansadex.content.publish.LegacyPublisher;
import com.lansadex.content.publish.Locator;
import com.lansadex.content.publish.LocatorGenerator;
import com.lansadex.content.publish.LoggingPublishingEventMonitor;
import com.lansadex.content.publish.PageDispatcher;
import com.lansadex.content.publish.Publisher;
import com.lansadex.content.publish.PublisherHeaderFooter;
import com.lansadex.content.publish.PublishingEventMonitor;
import com.lansadex.content.publish.TemplateChooser;
import com.lansadex.content.publish.TextFixer;
import com.lansadex.content.publish.base.PropertyReference;
import com.lansadex.content.publish.base.SimpleTemplateFinder;
import com.lansadex.content.publish.base.TemplateFinder;
import com.lansadex.content.security.Permission;
import com.lansadex.content.template.impl.ArchTemplateInterpreter;
import com.lansadex.content.template.impl.ContextLayer;
import com.lansadex.content.template.impl.GlobalEvaluator;
import com.lansadex.content.template.impl.StandardItemInterpreter;

import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The per-request fields below are reset by getCommonContext and generateRequestIdentifier, so an
 * entry point must run both before the walk reads site, the counters or requestIdentifier.
 */
public class MtPublisher implements Publisher {

	/**
	 * The association switches are read from ContentSystem properties once, when the instance is
	 * built; by default referenced properties and system items are published, while referenced
	 * user items and dependencies are not. dynamicPublish turns all four off for its own call
	 * only.
	 */
	boolean publishReferencedProperties = ContentSystem.getBoolProperty("publisher.publishAssociations.references.properties", true);

	boolean publishReferencedSystemItems = ContentSystem.getBoolProperty("publisher.publishAssociations.references.items.system", true);

	boolean publishReferencedUserItems = ContentSystem.getBoolProperty("publisher.publishAssociations.references.items.user", false);

	boolean publishDependencies = ContentSystem.getBoolProperty("publisher.publishAssociations.dependencies", false);

	/**
	 * Holds the last string document transferred while isDynamicRequest is set; when one dynamic
	 * request transfers several string pages, the last one wins.
	 */
	private String dynamicResult;

	/**
	 * When true, transferStringData stores text in dynamicResult instead of shipping it; binary
	 * data is still shipped.
	 */
	private boolean isDynamicRequest = false;

	/**
	 * Log prefix "[n] " followed by one space per nesting level; each level appends a space and
	 * restores the old length in a finally block. Example for request 7 publishing a normal
	 * content item: "[7] " has length 4, publishWorkhorse makes it 5, publishObject 6,
	 * publishFamilySet 7, producePage 8 and transferPublishData 9, and each level cuts it back on
	 * exit.
	 */
	private StringBuffer requestIdentifier;

	/**
	 * Site of the requested object, set by getCommonContext; checkAndPublishObject takes the
	 * current user and the workflow toolbox from it.
	 */
	private Site site;

	/**
	 * Reset to zero by getCommonContext at the start of each request and after that only
	 * incremented by publishObject.
	 */
	private int processedCount;

	/**
	 * Reset by getCommonContext and raised by publishObject; read after the first round to decide
	 * whether the requested object itself failed.
	 */
	private int failureCount;

	/**
	 * Every object handled so far in this request; subtracted from each next round's queue so no
	 * object is handled twice. Re-created at the start of publishObjectAndAssociations.
	 */
	private Set publishedObjects; // Set<object>

	/**
	 * Children queued by publishFolder during the current round; publishObjectAndAssociations
	 * replaces it each round and merges it into the next queue, whatever the association switches
	 * say.
	 */
	private Set folderContents; // Set<Publishable>

	/**
	 * Set from the autoPublish flag for one request and cleared in publishWorkhorse's finally
	 * block; publishFolder reads it deep inside the walk.
	 */
	private boolean skipScheduledItems;

	/**
	 * Browse locator of the first source transferred since the field was last cleared;
	 * locateAndTransfer fills it only while it is null, and previewWorkhorse clears it at the
	 * start of each preview.
	 */
	private String browseLocator;

	/**
	 * Static collaborators shared by every instance; several are also registered in
	 * theBaseContext, where later code looks them up by class.
	 */
	private static ItemInterpreter theItemInterpreter = new StandardItemInterpreter();

	private static TemplateFinder theTemplateFinder = new SimpleTemplateFinder();

	private static TemplateChooser theTemplateChooser = new StandardTemplateChooser();

	private static TemplateInterpreter theTemplateInterpreter = new ArchTemplateInterpreter();

	private static PageDispatcher thePageDispatcher = new FileTransferAgentPageDispatcher();

	private static PublishingEventMonitor thePublishingEventMonitor = new LoggingPublishingEventMonitor();

	/**
	 * Numbers requests for the log prefix; generateRequestIdentifier pre-increments it, so the
	 * first request gets 1.
	 */
	private volatile static long requestCounter = 0; // sync

	/**
	 * Marker meaning "no family given"; previewSetup compares against it by identity and replaces
	 * it with a real family before any name is read.
	 */
	private static Family theUnspecifiedFamily = new UnspecifiedFamily();

	/**
	 * Receives all non-dynamic output from transferStringData and transferInputStreamData.
	 */
	private static FileShipper shipper = new FileTransferAgentLocatorFileShipper();

	/**
	 * Which of these two generators sits in the context decides the locators produced and, in
	 * publishObject, whether an item is marked published.
	 */
	private static LocatorGenerator thePublishLocatorGenerator = new V5LocatorGenerator.Publish();

	private static LocatorGenerator thePreviewLocatorGenerator = new V5LocatorGenerator.Preview();

	private static class PublishKeys {
		/**
		 * Context key for the data to ship: a rendered page string, file contents or a string
		 * property value.
		 */
		public static final String PUBLISH_DATA = "PublishKeys.PUBLISH_DATA";
	}

	/**
	 * Base of every request context; each request wraps it in a new ContextLayer and adds its own
	 * entries to that layer.
	 */
	private static Map theBaseContext = new HashMap();

	static {
		// Registers the shared collaborators under their interface classes; the item interpreter,
		// header/footer and event monitor are later read back from the context by class rather
		// than through the static fields.
		ContextHelper.putTypedSafe(theBaseContext, MtPublisher.itemInterpreterClass == null ? ( MtPublisher.itemInterpreterClass
			= classForName("com.lansadex.content.data.ItemInterpreter") ) : MtPublisher.itemInterpreterClass, theItemInterpreter);

		ContextHelper.putTypedSafe(
			theBaseContext, MtPublisher.evaluatorClass == null ? ( MtPublisher.evaluatorClass = classForName("com.lansadex.util.evaluator.Evaluator") )
			: MtPublisher.evaluatorClass, GlobalEvaluator.getInstance());

		ContextHelper.putTypedSafe(theBaseContext, MtPublisher.templateInterpreterClass == null ? ( MtPublisher.templateInterpreterClass
			= classForName("com.lansadex.content.data.TemplateInterpreter") ) : MtPublisher.templateInterpreterClass, theTemplateInterpreter);

		ContextHelper.putTypedSafe(theBaseContext, MtPublisher.pageDispatcherClass == null ? ( MtPublisher.pageDispatcherClass
			= classForName("com.lansadex.content.publish.PageDispatcher") ) : MtPublisher.pageDispatcherClass, thePageDispatcher);

		ContextHelper.putTypedSafe(theBaseContext, MtPublisher.publishingEventMonitorClass == null ? ( MtPublisher.publishingEventMonitorClass
			= classForName("com.lansadex.content.publish.PublishingEventMonitor") ) : MtPublisher.publishingEventMonitorClass,
			thePublishingEventMonitor);

		// The empty header/footer is the default; getCommonContext adds a caller-supplied one to
		// the request layer, and producePage uses whichever one the context yields.
		ContextHelper.putTypedSafe(theBaseContext, MtPublisher.publisherHeaderFooterClass == null ? ( MtPublisher.publisherHeaderFooterClass
			= classForName("com.lansadex.content.publish.PublisherHeaderFooter") ) : MtPublisher.publisherHeaderFooterClass,
			new EmptyHeaderFooter());

		ContextHelper.putTypedSafe(theBaseContext, MtPublisher.templateChooserClass == null ? ( MtPublisher.templateChooserClass
			= classForName("com.lansadex.content.publish.TemplateChooser") ) : MtPublisher.templateChooserClass, theTemplateChooser);

	}

	/**
	 * Ordinary publish: permission checks, then the requested object and its enabled associations,
	 * with the default header/footer and no skipping of scheduled items.
	 */
	public synchronized void publish( Publishable theObject, PrintStream theLog) throws ContentException {

		publishWorkhorse(theObject, theLog, null, false);

	}

	/**
	 * The given header/footer is put into this request's layer only.
	 */
	public synchronized void publish( Publishable theObject, PrintStream theLog, PublisherHeaderFooter theHeaderFooter)
		throws ContentException {

		publishWorkhorse(theObject, theLog, theHeaderFooter, false);

	}

	/**
	 * Same as publish, but when the flag is set publishFolder leaves out children of a scheduled
	 * folder that have a publish schedule of their own.
	 */
	public synchronized void autoPublish( Publishable theObject, PrintStream theLog, boolean theSkipScheduledFlag)
		throws ContentException {

		publishWorkhorse(theObject, theLog, null, theSkipScheduledFlag);

	}

	/**
	 * Turns association publishing off and switches string output into dynamicResult, so the
	 * rendered page is returned instead of shipped. These fields are restored before returning, so
	 * later calls on this instance publish and ship as before.
	 */
	public synchronized String dynamicPublish( Publishable theObject, PrintStream theLog) throws ContentException {

		boolean savedReferencedProperties = publishReferencedProperties;
		boolean savedReferencedSystemItems = publishReferencedSystemItems;
		boolean savedReferencedUserItems = publishReferencedUserItems;
		boolean savedDependencies = publishDependencies;
		// Cleared first, so a request that transfers no string returns null rather than text left
		// from an earlier call.
		dynamicResult = null;

		// disable associations
		publishReferencedProperties = false;
		publishReferencedSystemItems = false;
		publishReferencedUserItems = false;
		publishDependencies = false;

		// record mode
		isDynamicRequest = true;

		// process
		try {
			// Goes through publish, so the same permission and workflow checks apply; folder
			// contents are still queued, since no switch controls them.
			publish(theObject, theLog);
		} finally {
			publishReferencedProperties = savedReferencedProperties;
			publishReferencedSystemItems = savedReferencedSystemItems;
			publishReferencedUserItems = savedReferencedUserItems;
			publishDependencies = savedDependencies;
			isDynamicRequest = false;
		}

		// Read after the finally block, so the value survives the restore of the other fields.
		return dynamicResult;

	}

	public synchronized URL preview( Publishable theObject, PrintStream theLog) throws ContentException {

		// The marker family makes previewSetup use the object's inherited default family.
		return preview(theObject, theLog, null, theUnspecifiedFamily);

	}

	public synchronized URL preview( Publishable theObject, PrintStream theLog, Family theFamily) throws ContentException {

		return preview(theObject, theLog, null, theFamily);

	}

	public synchronized URL preview( Publishable theObject, PrintStream theLog, PublisherHeaderFooter theHeaderFooter)
		throws ContentException {

		return preview(theObject, theLog, theHeaderFooter, theUnspecifiedFamily);

	}

	/**
	 * Unlike the other overloads, this one declares no checked exception; failures, including a
	 * locator string that is not a valid URL, come out as ContentRuntimeException.
	 */
	public synchronized URL preview( Publishable theObject, PrintStream theLog, PublisherHeaderFooter theHeaderFooter,
		Family theFamily) {

		String theUrlString = previewWorkhorse(theObject, theLog, theHeaderFooter, theFamily);
		try {
			return new URL(theUrlString);
		} catch (MalformedURLException e) {
			throw new ContentRuntimeException("preview: " + e);
		}

	}

	public synchronized void expire(Publishable theObject, PrintStream theLog) {

		throw new NotImplementedYetException();

	}

	public synchronized void autoExpire(Publishable theObject, PrintStream theLog, boolean theSkipScheduledFlag) {

		throw new NotImplementedYetException();

	}

	public synchronized void unexpire(Publishable theObject, PrintStream theLog) {

		throw new NotImplementedYetException();

	}

	/**
	 * Computes the preview address only; nothing is rendered or shipped.
	 */
	public synchronized URL getPreviewUrl(Publishable theObject) {

		return getPreviewUrl(theObject, theUnspecifiedFamily);

	}

	public synchronized URL getPreviewUrl(Publishable theObject, Family theFamily) {

		try {
			return new URL(getPreviewUrlString(theObject, theFamily));
		} catch (MalformedURLException e) {
			throw new ContentRuntimeException("preview URL: " + e);
		}

	}

	/**
	 * Not synchronized itself; it delegates to a synchronized overload with the marker family.
	 */
	public URL getImagePreviewUrl(Folder theObjectComponent) {

		return getPreviewUrl(theObjectComponent);

	}

	public synchronized URL getPublishingUrl(Publishable theObject) {

		try {

			// hook: create URL
			return new URL("");

		} catch (MalformedURLException e) {
			throw new ContentRuntimeException("preview URL: " + e);
		}

	}

	public URL getImagePublishingUrl(Folder theObjectComponent) {

		return getPublishingUrl(theObjectComponent);

	}

	public synchronized URL getPublishingTransferUrl(Publishable theObject) {

		try {

			// hook: create URL
			return new URL("");

		} catch (MalformedURLException e) {
			throw new ContentRuntimeException("preview URL: " + e);
		}

	}

	public synchronized URL getPreviewTransferUrl(Publishable theObject) {

		try {

			// hook: create URL
			return new URL("");

		} catch (MalformedURLException e) {
			throw new ContentRuntimeException("preview URL: " + e);
		}

	}

	public URL getImagePreviewTransferUrl(Folder theObjectComponent) {

		return getPreviewTransferUrl(theObjectComponent);

	}

	public synchronized URL getPublishingUrl(PropertyReference theObjectComponent, Publishable theObject) {

		try {

			// hook: create URL
			return new URL("");

		} catch (MalformedURLException e) {
			throw new ContentRuntimeException("preview URL: " + e);
		}

	}

	public URL getImagePublishingTransferUrl(Folder theObjectComponent) {

		return getPublishingUrl(theObjectComponent);

	}

	/**
	 * Builds a fresh preview context, with ContentSystem.out as the log, then asks the preview
	 * locator generator for the browse locator. Because previewSetup goes through
	 * getCommonContext, this call also resets failureCount, processedCount and site.
	 */
	private String getPreviewUrlString(Publishable theObject, Family theFamily) {

		Map previewContext = previewSetup(theObject, ContentSystem.out, null, theFamily);

		if (theObject instanceof ContentItem) {

			// preview does not choose template internally, but we need it
			// to be done for preview locators
			ContextHelper.putTypedSafe(
				previewContext, contentItemClass == null ? ( contentItemClass = classForName("com.lansadex.content.data.ContentItem") )
				: contentItemClass, (ContentItem) theObject);

			// A null template is stored as it is returned; unlike producePage, no check is made
			// here.
			Template theTemplate = theTemplateChooser.findTemplate(previewContext);
			ContextHelper.putTyped(
				previewContext, templateClass == null ? ( templateClass = classForName("com.lansadex.content.data.Template") )
				: templateClass, theTemplate);

		}

		String locatorString = thePreviewLocatorGenerator.generateBrowseLocator(theObject, previewContext).getLocatorString();

		// hook: apply real preview logic
		return locatorString;

	}

	/**
	 * Renders without the permission and workflow checks of checkAndPublishObject, since it calls
	 * publishObjectAndAssociations directly. The request end is noted even when publishing throws,
	 * and the returned address comes from a second, fresh preview context.
	 */
	private String previewWorkhorse( Publishable theObject, PrintStream theLog, PublisherHeaderFooter theHeaderFooter,
		Family theFamily) {

		// don't leak browseLocator from previous publishing
		browseLocator = null;

		// The family set here is visible to every object of the request, so publishObject renders
		// each normal item once with producePage instead of once per family.
		Map theContext = previewSetup(theObject, theLog, theHeaderFooter, theFamily);
		generateRequestIdentifier(theContext);
		try {
			thePublishingEventMonitor.notePublishingRequestStart("preview", theContext);
			publishObjectAndAssociations(theObject, theContext);
		} finally {
			thePublishingEventMonitor.notePublishingRequestEnd("preview", theContext);
		}
		return getPreviewUrlString(theObject, theFamily);

	}

	/**
	 * Resolves the family in up to three steps. Example: preview(item, log) passes the marker, so
	 * the item's inherited DEFAULT_FAMILY is used; if that is null or has no name, the family that
	 * the site's template toolbox returns for an empty name is used instead.
	 */
	private Map previewSetup( Publishable theObject, PrintStream theLog, PublisherHeaderFooter theHeaderFooter,
		Family theFamily) {

		Map theContext = getCommonContext(theObject, theLog, theHeaderFooter);

		// generate preview locators
		ContextHelper.putTypedSafe(
			theContext, locatorGeneratorClass == null ? ( locatorGeneratorClass
				= classForName("com.lansadex.content.publish.LocatorGenerator") ) : locatorGeneratorClass, thePreviewLocatorGenerator);

		Family previewFamily;
		try {

			// Identity test: only the marker object itself triggers the inherited lookup, not some
			// other family that has no name. The casts require the object to be KeyedAttributes
			// and Siteable.
			if (theFamily == theUnspecifiedFamily) {
				previewFamily = (Family) ( (KeyedAttributes) theObject )
					.getInheritedKeyedAttribute(AttributeKeys.DEFAULT_FAMILY);
			} else {
				previewFamily = theFamily;
			}

			// The null check must come first so getFamilyName is never called on null; the marker
			// cannot reach this point because it was replaced above.
			if (null == previewFamily || null == previewFamily.getFamilyName()) {

				// default template toolbox's unnamed family
				previewFamily = ( (Siteable) theObject ).getSite().getTemplateToolbox().getFamily("");

			}

		} catch (DataException e) {
			throw new ContentRuntimeException("preview setup: " + e);
		}

		ContextHelper.putTypedSafe(
			theContext, familyClass == null ? ( familyClass = classForName("com.lansadex.content.data.Family") ) : familyClass,
			previewFamily);

		return theContext;

	}

	/**
	 * Starts a request: resets the counters, wraps the log stream in an auto-flushing PrintWriter
	 * under ContextKeys.LOG, records the site of the object, which must be Siteable, and the
	 * system locale, and adds the caller's header/footer only when one is given.
	 */
	private Map getCommonContext( Publishable theObject, PrintStream theLog, PublisherHeaderFooter theHeaderFooter) {

		failureCount = 0;
		processedCount = 0;

		Map theContext = new ContextLayer(theBaseContext);

		// set up log
		Writer theLogWriter = new PrintWriter(theLog, true);
		theContext.put(ContextKeys.LOG, theLogWriter);

		// other information from top object
		site = ( (Siteable) theObject ).getSite();

		ContextHelper.putTypedSafe(
			theContext, siteClass == null ? ( siteClass = classForName("com.lansadex.content.data.Site") ) : siteClass, site);
		ContextHelper.putTyped(theContext, Locale.class, ContentSystem.getLocale());

		if (null != theHeaderFooter) {
			ContextHelper.putTypedSafe(
				theContext, publisherHeaderFooterClass == null ? ( publisherHeaderFooterClass
					= classForName("com.lansadex.content.publish.PublisherHeaderFooter") ) : publisherHeaderFooterClass,
				theHeaderFooter);
		}

		return theContext;

	}

	/**
	 * Stores the buffer itself in the context, so later appends through requestIdentifier show
	 * wherever it is read from the context.
	 */
	private void generateRequestIdentifier(Map context) {

		requestIdentifier = new StringBuffer("[" + ( ++requestCounter ) + "] ");
		context.put(ContextKeys.REQUEST_IDENTIFIER, requestIdentifier);

	}

	/**
	 * Publish path: a context with the publish locator generator, the request number, the request
	 * start event, then the permission-checked walk. The extra space, the skip flag and the end
	 * event are undone in finally, so a failing request leaves the instance ready for the next
	 * call.
	 */
	private void publishWorkhorse( Publishable theObject, PrintStream theLog, PublisherHeaderFooter theHeaderFooter,
		boolean theSkipScheduledFlag) throws ContentException {

		Map theContext = getCommonContext(theObject, theLog, theHeaderFooter);
		ContextHelper.putTypedSafe(
			theContext, locatorGeneratorClass == null ? ( locatorGeneratorClass
				= classForName("com.lansadex.content.publish.LocatorGenerator") ) : locatorGeneratorClass, thePublishLocatorGenerator);
		generateRequestIdentifier(theContext);

		// set up publishing event monitor
		thePublishingEventMonitor.notePublishingRequestStart("publish", theContext);

		int requestIdentifierLength = requestIdentifier.length();
		requestIdentifier.append(' ');
		skipScheduledItems = theSkipScheduledFlag;

		try {

			checkAndPublishObject(theObject, theContext);

		} finally {

			// undo
			requestIdentifier.setLength(requestIdentifierLength);
			skipScheduledItems = false;

			// tear down event monitor
			thePublishingEventMonitor.notePublishingRequestEnd("publish", theContext);

		}

	}

	/**
	 * Only the requested object is checked here; later rounds call publishObject directly and do
	 * not come back here. With a current user the object must be Folderable, and a folder also
	 * needs PUBLISH_FOLDERS; without a user, only the workflow check applies, and only to content
	 * items. site must already be set by getCommonContext.
	 */
	private void checkAndPublishObject( Object theObject, Map theContext) throws ContentException {

		// check direct object permission
		AccountUser theUser = site.getCurrentUser();

		if (null != theUser) {

			// user must be allowed to publish the object
			theUser.checkPermission((Folderable) theObject, Permission.PUBLISH);

			if (theObject instanceof Folder) {
				theUser.checkPermission((Folderable) theObject, Permission.PUBLISH_FOLDERS);
			}

		}

		// check workflow permission
		if (theObject instanceof ContentItem) {
			site.getWorkflowToolbox().checkWorkflowPublishPermission((ContentItem) theObject);
		}

		publishObjectAndAssociations(theObject, theContext);

	}

	/**
	 * Publishes in rounds. Each round renders every queued object, then queues the gathered
	 * references, dependencies and folder contents, minus everything already in publishedObjects.
	 * This repeats until a round adds nothing new, so cycles between objects end after one visit
	 * each. A failure of the requested object ends the request with an exception after the first
	 * round; failures of associated objects are only logged and counted.
	 */
	private void publishObjectAndAssociations( Object theObject, Map theContext) {

		// clear caches
		publishedObjects = new HashSet();

		// set up checklist
		Set objectsToPublishSet = new HashSet();
		// The first round holds just the requested object; the count label switches to "
		// additional associated" for later rounds.
		objectsToPublishSet.add(theObject);

		// dependencies of published objects, empty until gathered
		Set dependencySet = new HashSet();
		String theObjectCountDescription = " requested";
		PrintWriter theLog = ContextHelper.getLog(theContext);

		// The loop ends when a round yields nothing unhandled; each round adds only objects that
		// are not yet in publishedObjects, so the number of rounds cannot exceed the number of
		// distinct objects reached.
		while (!objectsToPublishSet.isEmpty()) {

			// set up association containers
			Set propertyReferenceSet = null;
			Set systemItemSet = null;
			Set userItemSet = null;

			// tell user what's going on
			theLog.println("" + requestIdentifier + objectsToPublishSet.size() + theObjectCountDescription
				+ " object(s) to be processed...");

			// now turn on requested association processing
			propertyReferenceSet = new HashSet();
			systemItemSet = new HashSet();
			userItemSet = new HashSet();
			folderContents = new HashSet();

			// Fresh sets are made each round, but only those whose switch is on are exposed in the
			// context. The others stay empty and add nothing, and anything added to an exposed set
			// during the pass is queued for the next round.
			if (publishReferencedProperties) {
				theContext.put(ContextKeys.REFERENCED_PROPERTIES, propertyReferenceSet);
			}

			if (publishReferencedSystemItems) {
				theContext.put(ContextKeys.REFERENCED_SYSTEM_DEFINED_ITEMS, systemItemSet);
			}

			if (publishReferencedUserItems) {
				theContext.put(ContextKeys.REFERENCED_USER_DEFINED_ITEMS, userItemSet);
			}

			// perform a pass over the set
			for ( Iterator theObjectsIter = objectsToPublishSet.iterator(); theObjectsIter.hasNext(); ) {

				// get next object on the checklist
				Object theWorkObject = theObjectsIter.next();

				// publishObject catches its own failures, so this catch only sees failures outside
				// it, such as from getDependencies, and those end the whole request.
				try {

					// each object, whether done now or later, is considered
					// "published" from the outset, thereby avoiding
					// possibility of repeat attempts
					publishedObjects.add(theWorkObject);

					// publish and gather associations
					publishObject(theWorkObject, theContext);

					// get dependencies
					if (publishDependencies && theWorkObject instanceof Publishable) {
						// Dependencies of every Publishable in the pass are added to
						// dependencySet and merged in each later round.
						dependencySet.addAll(((Publishable) theWorkObject).getDependencies());
					}

				} catch (Exception e) {
					throw new ContentRuntimeException("unexpected publishing failure: " + e);
				}

			}

			// only the first round holds the requested object: its failure fails the request
			if (0 < failureCount && objectsToPublishSet.contains(theObject)) {
				// Associations are never attempted once the requested object has failed; later
				// failures of associated objects only raise failureCount.
				throw new ContentRuntimeException("publishing the requested object failed");
			}

			// generate new empty objectsToPublishSet and populate with
			// requested associations, omitting objects already processed
			objectsToPublishSet = new HashSet();
			// Example: if round one renders item A, which adds reference R, and A lists itself
			// among its dependencies, the next queue is {R}, because removeAll drops A.
			// dependencySet keeps growing across rounds, and removeAll drops its handled entries
			// each time.
			objectsToPublishSet.addAll(propertyReferenceSet);
			objectsToPublishSet.addAll(systemItemSet);
			objectsToPublishSet.addAll(userItemSet);
			objectsToPublishSet.addAll(dependencySet);
			objectsToPublishSet.addAll(folderContents);
			objectsToPublishSet.removeAll(publishedObjects);

			// next round is association processing
			theObjectCountDescription = " additional associated";

		}

	}

	/**
	 * Dispatches by type. A failure is logged and counted in failureCount, and the pass carries
	 * on. processedCount grows by one for every object, whether it succeeded or failed.
	 */
	private void publishObject( Object theObject, Map theContext) {

		// set up publishing event monitor
		thePublishingEventMonitor.noteObjectProcessingStart(theObject, theContext);

		int requestIdentifierLength = requestIdentifier.length();
		requestIdentifier.append(' ');

		try {

			if (theObject instanceof ContentItem) {

				ContentItem theContentItem = (ContentItem) theObject;

				// put content item in context
				theContext = new ContextLayer(theContext);
				// Entries for this item go into a new layer over the request context rather than
				// into the request context itself.
				ContextHelper.putTypedSafe(
					theContext, contentItemClass == null ? ( contentItemClass
						= classForName("com.lansadex.content.data.ContentItem") ) : contentItemClass, theContentItem);

				// find orientation
				if ( ( (StructuredType) theContentItem.getType() ).isSystemType()) {

					// System types ship stored property data through produceFile, without
					// templates; other items are rendered.
					publishSystemContentItem(theContentItem, theContext);

				} else {

					// produce the page directly if a family is already in context,
					// otherwise publish all renditions
					if (ContextHelper.hasTyped(
						theContext, familyClass == null ? ( familyClass = classForName("com.lansadex.content.data.Family") )
							: familyClass)) {

						// dereferenced family
						producePage(theContentItem, theContext);

					} else {

						// In publish mode no family is in the context, so this branch renders one
						// page per family; previewSetup always adds a family, so previews take the
						// producePage branch.
						publishContentItemRenditions(theContentItem, theContext);

					}

				}

				// mark the item as published at its page's locations, found with its template as
				// producePage finds it; a preview leaves it unmarked
				if (thePublishLocatorGenerator == ContextHelper.getTypedSafe(theContext, LocatorGenerator.class)) {
					// Runs after the pages are shipped; findTemplate here sees the family that
					// publishFamilySet last put into the item's layer. A MalformedURLException
					// from either URL lands in the catch below and counts as a failure of the
					// item.
					ContextHelper.putTyped(theContext, Template.class, theTemplateChooser.findTemplate(theContext));
					theContentItem.published(new URL(thePublishLocatorGenerator.generateBrowseLocator(theContentItem, theContext).getLocatorString()),
						new URL(thePublishLocatorGenerator.generateTransferLocator(theContentItem, theContext).getLocatorString()));
				}

			} else if (theObject instanceof PropertyReference) {

				publishPropertyReference((PropertyReference) theObject, theContext);

			} else if (theObject instanceof Folder) {

				publishFolder((Folder) theObject, theContext);

			} else {
				// Anything other than a content item, property reference or folder is counted as a
				// failure in the catch below, like any other error.
				throw new ContentRuntimeException("unpublishable object: " + theObject);
			}

		} catch (Exception e) {
			// The log is taken from the context in use, which for content items is the item's own
			// layer; the failure does not stop the round.
			ContextHelper.getLog(theContext).println("publishing object failed: " + e);
			e.printStackTrace(ContextHelper.getLog(theContext));
			failureCount++;
		} finally {

			// The identifier is restored and the end event noted whatever the outcome, so start
			// and end events stay paired.
			processedCount++;

			// undo
			requestIdentifier.setLength(requestIdentifierLength);

			// tear down event monitor
			thePublishingEventMonitor.noteObjectProcessingEnd(theObject, theContext);

		}

	}

	/**
	 * Ships the file or string held in the referenced property of its content item.
	 */
	private void publishPropertyReference( PropertyReference theReference, Map theContext) throws ContentException {

		produceFile(theReference, theContext);

	}

	/**
	 * System items ship the value of property 0.
	 */
	private void publishSystemContentItem( ContentItem theContentItem, Map theContext) throws ContentException {

		produceFile(theContentItem, theContext);

	}

	/**
	 * Only queues direct children into folderContents; the next round publishes them. Hidden
	 * folders and items whose StructuredType is hidden are skipped. Non-Publishable children are
	 * ignored. When autoPublish skips scheduled items, the children of a scheduled folder that have
	 * a publish schedule of their own are skipped too.
	 */
	private void publishFolder( Folder theObject, Map theContext) throws ContentException {

		// Evaluated once per folder: true only when autoPublish asked to skip scheduled items and
		// this folder itself has a publish schedule.
		boolean skipScheduled = skipScheduledItems && LegacyPublisher.hasScheduleHelper(theObject.getUniqueId(), "publish");

		// cache the goodies
		for ( Iterator theObjectsIter = theObject.getContents(); theObjectsIter.hasNext(); ) {

			// get object
			Object theWorkObject = theObjectsIter.next();

			// queue if it's publishable
			if (theWorkObject instanceof Publishable) {

				// Publishable children that are neither folders nor typed items, and typed items
				// whose type is not a StructuredType, are queued without a hidden check.
				if (theWorkObject instanceof Folder) {

					// don't queue "hidden" folders
					if ( ( (Folder) theWorkObject ).isHidden()) {
						continue;
					}

				} else if (theWorkObject instanceof TypedItem) {

					DataType theType = ( (TypedItem) theWorkObject ).getType();

					if (theType instanceof StructuredType) {

						// don't queue "hidden" items
						if ( ( (StructuredType) theType ).isHidden()) {
							continue;
						}

					}

				}

				// leave an item with its own schedule to it
				if (skipScheduled && LegacyPublisher.hasScheduleHelper(((Publishable) theWorkObject).getUniqueId(), "publish")) {
					continue;
				}

				// queue and be done
				folderContents.add(theWorkObject);

			}

		}

	}

	/**
	 * Collects the families of all templates found for the item. Example: template T1 with
	 * families F1 and F2, and T2 with an empty list, give {F1, F2, the family T2's site toolbox
	 * returns for an empty name}; a family named by several templates is in the HashSet only once,
	 * so its page is rendered once.
	 */
	private void publishContentItemRenditions( ContentItem theContentItem, Map theContext) throws ContentException {

		// loop across all applicable templates, adding families
		Set familySet = new HashSet();

		// find and queue templates
		Collection templateSet = theTemplateFinder.findTemplates(theContentItem);

		// fail if there are none
		if (0 == templateSet.size()) {
			// Having no templates fails the item as a whole; publishObject logs it and counts it.
			throw new ContentRuntimeException("no templates");
		}

		// collect families
		for ( Iterator theTemplatesIter = templateSet.iterator(); theTemplatesIter.hasNext(); ) {

			// grab template
			Template theTemplate = (Template) theTemplatesIter.next();

			// grab family list
			List familyList = theTemplate.getFamilyList();

			// if empty, use default family
			if (0 == familyList.size()) {
				familySet.add(theTemplate.getSite().getTemplateToolbox().getFamily(""));
			} else {
				familySet.addAll(familyList);
			}

		}

		// queue all families
		publishFamilySet(theContentItem, familySet, theContext);

	}

	/**
	 * Puts each family into the item's layer in turn, replacing the previous one, so producePage
	 * sees the current family. An exception from one family's page stops the remaining families
	 * for this item.
	 */
	private void publishFamilySet( ContentItem theContentItem, Set familySet, Map theContext) throws ContentException {

		for ( Iterator familyIter = familySet.iterator(); familyIter.hasNext(); ) {

			// put current family in context
			Family theFamily = (Family) familyIter.next();
			ContextHelper.putTyped(
				theContext, familyClass == null ? ( familyClass = classForName("com.lansadex.content.data.Family") ) : familyClass,
				theFamily);

			// set up publishing event monitor
			thePublishingEventMonitor.noteObjectProcessingStart(theFamily, theContext);

			int requestIdentifierLength = requestIdentifier.length();
			requestIdentifier.append(' ');

			try {

				// queue a page with item inside
				producePage(theContentItem, theContext);

			} finally {

				// tear down event monitor
				requestIdentifier.setLength(requestIdentifierLength);
				thePublishingEventMonitor.noteObjectProcessingEnd(theFamily, theContext);

			}

		}

	}

	/**
	 * Renders header, interpreted body and footer into one StringWriter, then ships it. The item
	 * is stored under both ContentItem and Publishable in a new layer, together with the chosen
	 * template. If rendering throws, nothing is shipped, but the identifier and the end event are
	 * still restored.
	 */
	private void producePage( ContentItem theContentItem, Map theContext) throws ContentException {

		// put content item in context
		Map theContextLayer = new ContextLayer(theContext);
		ContextHelper.putTypedSafe(
			theContextLayer, contentItemClass == null ? ( contentItemClass = classForName("com.lansadex.content.data.ContentItem") )
				: contentItemClass, theContentItem);
		ContextHelper.putTypedSafe(theContextLayer, Publishable.class, theContentItem);

		// find template
		Template theTemplate = theTemplateChooser.findTemplate(theContextLayer);
		// A null template is a checked ContentException, which publishObject counts as a failure.
		if (null == theTemplate) {
			throw new ContentException("no template found");
		}

		// put template in context
		ContextHelper.putTypedSafe(
			theContextLayer, templateClass == null ? ( templateClass = classForName("com.lansadex.content.data.Template") )
				: templateClass, theTemplate);

		// put output stream in context
		StringWriter theOutput = new StringWriter(20000);
		// The writer is put into this layer under ContextKeys.OUTPUT before interpretation; the
		// header is written before the interpreter runs and the footer after it. The 20000 is only
		// the initial buffer size.
		theContextLayer.put(ContextKeys.OUTPUT, theOutput);

		// get header and footer
		PublisherHeaderFooter theHeaderFooter = (PublisherHeaderFooter) ContextHelper.getTypedSafe(theContextLayer,
			publisherHeaderFooterClass == null ? ( publisherHeaderFooterClass
				= classForName("com.lansadex.content.publish.PublisherHeaderFooter") ) : publisherHeaderFooterClass);

		// set up publishing event monitor
		thePublishingEventMonitor.noteObjectProcessingStart(theTemplate, theContextLayer);

		int requestIdentifierLength = requestIdentifier.length();
		requestIdentifier.append(' ');

		try {

			theOutput.write(theHeaderFooter.getHeader(theContentItem));

			// process
			ItemInterpreter theItemInterpreter = (ItemInterpreter) ContextHelper.getTypedSafe(
				theContextLayer, itemInterpreterClass == null ? ( itemInterpreterClass
					= classForName("com.lansadex.content.data.ItemInterpreter") ) : itemInterpreterClass);
			// The interpreter comes from the context, which yields the static
			// StandardItemInterpreter from the base context unless a layer replaces it.
			theItemInterpreter.interpret(theContextLayer);

			// write footer
			theOutput.write(theHeaderFooter.getFooter(theContentItem));

		} finally {

			// tear down event monitor
			requestIdentifier.setLength(requestIdentifierLength);
			thePublishingEventMonitor.noteObjectProcessingEnd(theTemplate, theContextLayer);

		}

		// render complete -- ship it
		theContextLayer.put(PublishKeys.PUBLISH_DATA, theOutput.toString());
		// Shipping happens after the finally block, so it runs only after a complete render.
		locateAndTransfer(theContentItem, theContextLayer);

	}

	// used for system items
	private void produceFile( ContentItem theSystemItem, Map theContext) throws ContentException {

		// put file data in context
		Map theContextLayer = new ContextLayer(theContext);
		storePublishablePropertyValue(theSystemItem, 0, theContextLayer);

		locateAndTransfer(theSystemItem, theContextLayer);

	}

	/**
	 * The transfer locator is derived from the reference itself, while the data comes from the
	 * indexed property of its content item.
	 */
	private void produceFile( PropertyReference theReference, Map theContext) throws ContentException {

		// put file in context
		Map theContextLayer = new ContextLayer(theContext);
		storePublishablePropertyValue(
			theReference.getContentItem(), theReference.getPropertyIndex(), theContextLayer);

		locateAndTransfer(theReference, theContextLayer);

	}

	/**
	 * File values contribute their contents, strings are stored as they are, and null stores null,
	 * so transferPublishData ships nothing. A value of any other type fails the object.
	 */
	private void storePublishablePropertyValue( ContentItem theItem, int theIndex, Map theContext) throws ContentException {

		Object thePropertyValue = theItem.getPropertyValue(theIndex);
		Object theData = null;

		if (thePropertyValue instanceof FilePropertyValue) {
			theData = ( (FilePropertyValue) thePropertyValue ).getContents();
		} else if (thePropertyValue instanceof String) {
			theData = thePropertyValue;
		} else if (thePropertyValue != null) {
			throw new ContentRuntimeException(
				"property value has unexpected type: " + thePropertyValue.getClass());
		} else {
			theData = null;
		}

		theContext.put(PublishKeys.PUBLISH_DATA, theData);

	}

	/**
	 * The generator comes from the context, so the same call produces publish or preview locators
	 * depending on the entry point. The transfer locator is stored under Locator for
	 * transferPublishData, while the browse locator is kept only in browseLocator.
	 */
	private void locateAndTransfer( Object theSource, Map theContext) throws ContentException {

		// find locator
		LocatorGenerator locatorGenerator = (LocatorGenerator) ContextHelper.getTypedSafe(
			theContext, locatorGeneratorClass == null ? ( locatorGeneratorClass
				= classForName("com.lansadex.content.publish.LocatorGenerator") ) : locatorGeneratorClass);

		// generate browse locator -- reevaluate never
		if (null == browseLocator) {
			// Set only by the first source since browseLocator was last cleared.
			browseLocator = locatorGenerator.generateBrowseLocator(theSource, theContext).getLocatorString();
		}

		// generate transfer locator -- stash object as well
		Locator theTransferLocator = locatorGenerator.generateTransferLocator(theSource, theContext);
		ContextHelper.putTypedSafe(
			theContext, locatorClass == null ? ( locatorClass = classForName("com.lansadex.content.publish.Locator") ) : locatorClass,
			theTransferLocator);

		// invoke transport
		transferPublishData(theContext);

	}

	/**
	 * Strings pass through a configured TextFixer, if there is one, then go to transferStringData;
	 * InputStreams go to transferInputStreamData; null is skipped; any other type throws. Start
	 * and end transfer events bracket all of these cases, including the skip and the throw.
	 */
	private void transferPublishData( Map theContext) {

		Object thePublishData = theContext.get(PublishKeys.PUBLISH_DATA);

		// emit out start event
		Locator theLocator = (Locator) ContextHelper.getTypedSafe(theContext,
			locatorClass == null ? ( locatorClass = classForName("com.lansadex.content.publish.Locator") ) : locatorClass);
		String theDestination = theLocator.getLocatorString();
		// This local variable shadows the static monitor; it is read from the context, which
		// yields the static instance from the base context unless a layer replaces it.
		PublishingEventMonitor thePublishingEventMonitor = (PublishingEventMonitor) ContextHelper.getTypedSafe(
			theContext, publishingEventMonitorClass == null ? ( publishingEventMonitorClass
				= classForName("com.lansadex.content.publish.PublishingEventMonitor") ) : publishingEventMonitorClass);

		// set up publishing event monitor
		thePublishingEventMonitor.noteTransferStart(theDestination, theContext);

		int requestIdentifierLength = requestIdentifier.length();
		requestIdentifier.append(' ');

		try {

			if (thePublishData instanceof String) {

				String theFixedData = (String) thePublishData;

				// check for available text fixer
				try {

					// The fixer is looked up on every string transfer and is given a new layer
					// over theContext rather than theContext itself.
					TextFixer theTextFixer = (TextFixer)
						ImplementationManager.getImplementationFor(
							textFixerClass == null ? ( textFixerClass
								= classForName("com.lansadex.content.publish.TextFixer") ) : textFixerClass);

					// fix up text
					theFixedData = theTextFixer.fixUpText(theFixedData, new ContextLayer(theContext));

				} catch (ImplementationManager.NotConfiguredException e) {
					// no text fixer configured, send text unchanged
				}

				// send text
				transferStringData(theFixedData, theContext);

			} else if (thePublishData instanceof InputStream) {

				// send binary
				transferInputStreamData((InputStream) thePublishData, theContext);

			} else if (thePublishData != null) {
				throw new ContentRuntimeException(
					"unpublishable data type: " + thePublishData.getClass());
			}

		} finally {

			// undo
			requestIdentifier.setLength(requestIdentifierLength);

			// tear down event monitor
			thePublishingEventMonitor.noteTransferEnd(theDestination, theContext);

		}

	}

	private void transferStringData( String theDocument, Map theContext) {

		// Dynamic mode replaces rather than appends, so a later string overwrites an earlier one.
		if (isDynamicRequest) {
			dynamicResult = theDocument;
		} else {
			shipper.shipCharacterStream(new StringReader(theDocument), theContext);
		}

	}

	private void transferInputStreamData( InputStream theDocument, Map theContext) {

		// Binary data is shipped even in dynamic mode.
		shipper.shipByteStream(theDocument, theContext);

	}

	/**
	 * Marker type whose getFamilyName throws, so its instance must be replaced before anything
	 * asks for a name, as previewSetup does.
	 */
	private static class UnspecifiedFamily implements Family {

		static final long serialVersionUID = 1920667215747028106L;

		public String getFamilyName() {
			throw new ContentRuntimeException("should never happen");
		}

	}

	/**
	 * These Class fields are filled by the expressions of the form x == null ? (x =
	 * classForName(...)) : x on first use and reused afterwards. They are static, so all instances
	 * share them.
	 */
	static Class contentItemClass;

	static Class templateClass;

	static Class locatorGeneratorClass;

	static Class familyClass;

	static Class siteClass;

	static Class publisherHeaderFooterClass;

	static Class itemInterpreterClass;

	static Class locatorClass;

	static Class publishingEventMonitorClass;

	static Class textFixerClass;

	static Class evaluatorClass;

	static Class templateInterpreterClass;

	static Class pageDispatcherClass;

	static Class templateChooserClass;

	/**
	 * Turns a missing class into NoClassDefFoundError, an Error, so the callers above need no
	 * checked exception handling.
	 */
	static Class classForName( String theName) {

		try {
			return Class.forName(theName);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}

	}

}
