/*
 * Provides the single relational-database-backed site that hands out its toolboxes, resolves
 * directory ids, uuids and versions to data objects, and manages the root, system, temp and
 * section folders. The constructor wires each toolbox to this site. Once per class load, under the
 * class lock, it runs class-level setup for the registered toolboxes, then their upgrades, a
 * keyed-attribute upgrade and a temp-folder purge. Per-instance toolbox setup follows every time.
 * Lookups go through the shared RdbmsApi: a directory row's item type picks an RdbiDirectoryClass,
 * which builds the object. The current user is cached and refreshed whenever the database
 * session's user id changes.
 */
package com.lansadex.content.data.impl;

import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.ContentSystem;
import com.lansadex.content.data.AccountToolbox;
import com.lansadex.content.data.AccountUser;
import com.lansadex.content.data.ContentItemToolbox;
import com.lansadex.content.data.ContentTypeToolbox;
import com.lansadex.content.data.Editable;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.FolderElementComparatorByName;
import com.lansadex.content.data.FolderElementSelectorByClass;
import com.lansadex.content.data.Folderable;
import com.lansadex.content.data.PortalToolbox;
import com.lansadex.content.data.PortletToolbox;
import com.lansadex.content.data.PublishingTargetToolbox;
import com.lansadex.content.data.Revision;
import com.lansadex.content.data.ScheduleToolbox;
import com.lansadex.content.data.SelectionListToolbox;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.TemplateToolbox;
import com.lansadex.content.data.Unique;
import com.lansadex.content.data.Version;
import com.lansadex.content.data.WorkflowToolbox;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataItemIdVersionNotFoundException;
import com.lansadex.content.data.error.DataItemUuidNotFoundException;
import com.lansadex.content.data.error.DataNotFoundException;
import com.lansadex.content.data.external.WorkflowServerApi;
import com.lansadex.content.data.util.DataEditor;
import com.lansadex.content.rdbms.DbAccountUser;
import com.lansadex.content.rdbms.DbDirectoryContent;
import com.lansadex.content.rdbms.DbDirectoryItem;
import com.lansadex.content.rdbms.Rdbms;
import com.lansadex.content.rdbms.RdbmsApi;
import com.lansadex.content.rdbms.RdbmsEditLocks;
import com.lansadex.content.rdbms.impl.RdbmsBase;
import com.lansadex.content.security.error.ContentSecurityException;
import com.lansadex.content.security.error.ContentSecurityPermissionDeniedException;
import com.lansadex.content.util.cluster.ClusterStartup;
import com.lansadex.util.file.TempFile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * The site data object.
 */
public class RdbiSiteRep
	extends SiteRep
	implements OwningSite
{

	/** Logging. */
	private static final Log log = LogFactory.getLog( (RdbiSiteRep.rdbiSiteRepClass == null)
		? (RdbiSiteRep.rdbiSiteRepClass = loadClass("com.lansadex.content.data.impl.RdbiSiteRep"))
		: RdbiSiteRep.rdbiSiteRepClass);

	/**
	 * Class-wide flag shared by every instance; once set, later constructors skip the one-time
	 * toolbox initialization, upgrades and temp cleanup.
	 */
	private static boolean initialized = false;
	
	/** List of toolbox representations to be initialized. */
	private Collection toolboxes = new ArrayList();

	/** The content type toolbox. */
	private ContentTypeToolboxRep contentTypeToolbox;
	/** The content item toolbox. */
	private ContentItemToolboxRep contentItemToolbox;
	/** The template toolbox. */
	private TemplateToolboxRep templateToolbox;
	/** The account toolbox. */
	private AccountToolboxRep accountToolbox;
	/** The schedule toolbox. */
	private ScheduleToolboxRep scheduleToolbox;
	/** The selection list toolbox. */
	private SelectionListToolboxRep selectionListToolbox;
	/** The workflow toolbox. */
	private WorkflowToolboxRep workflowToolbox;
	/** The search toolbox. */
	private SearchToolboxRep searchToolbox;
	/** The publishing target toolbox. */
	private PublishingTargetToolboxRep publishingTargetToolbox;
	/** The portal toolbox. */
	private PortalToolbox portalToolbox;
	/** The portlet toolbox. */
	private PortletToolbox portletToolbox;

	/** Associated relational database API. */
	private RdbmsApi rdbmsApi;
	/** Workflow server API interface. */
	private WorkflowServerApi workflowApi;

	/** The current user if known. */
	private transient AccountUser cachedCurrentUser;
	

	/**
	 * Toolbox fields must be assigned before the loops below, which walk whatever has been passed
	 * to register by that point.
	 */
	public RdbiSiteRep(Object clientId) throws DataException {
		super(clientId);
		
		// Every toolbox created below can reach the database through getRdbmsApi, so the API is
		// fetched first.
		this.rdbmsApi = Rdbms.getRdbmsApi();

		contentTypeToolbox = new ContentTypeToolboxRep(this);
		contentItemToolbox = new ContentItemToolboxRep(this);
		templateToolbox = new TemplateToolboxRep(this);
		accountToolbox = new AccountToolboxRep(this);
		scheduleToolbox = new ScheduleToolboxRep(this);
		selectionListToolbox = new SelectionListToolboxRep(this);
		workflowToolbox = new WorkflowToolboxRep(this);
		searchToolbox = new SearchToolboxRep(this);
		publishingTargetToolbox = new PublishingTargetToolboxRep(this);
		portalToolbox = new PortalToolboxRep(this);
		portletToolbox = new PortletToolboxRep(this);

		// Locks on the Class object, resolved once and cached in the static field, so concurrent
		// constructors cannot both run the one-time setup.
		synchronized( (rdbiSiteRepClass == null)
			? (rdbiSiteRepClass = loadClass("com.lansadex.content.data.impl.RdbiSiteRep"))
			: rdbiSiteRepClass)
		{
			// The flag is set before the work runs, so an exception partway through still leaves
			// it set and no later instance repeats the setup. In zombie mode the setup is skipped
			// and the flag stays false, so a later constructor may still run it.
			if (!initialized && !ContentSystem.isZombie()) {
				initialized = true;

				//	Initialize & upgrade toolboxes.
				for (Iterator initIterator = toolboxes.iterator();
					 initIterator.hasNext(); )
				{
					ToolboxRep toolbox = (ToolboxRep) initIterator.next();
					// Every registered toolbox finishes initializeClass before any upgradeClass
					// starts, so an upgrade may rely on the class setup of other toolboxes.
					toolbox.initializeClass();
				}

				for (Iterator upgradeIterator = toolboxes.iterator();
			 		upgradeIterator.hasNext(); )
				{
					ToolboxRep toolbox = (ToolboxRep) upgradeIterator.next();
					toolbox.upgradeClass();
				}	

				//	Reload keyed attributes if the keyed attributes version
				//	has increased.
				upgradeKeyedAttributes();
				
				// Runs last, after the toolboxes are ready, because deleting temp items goes
				// through the data objects they serve.
				cleanupTempFolder();
			}
		}
		
		//	These need to be initialized every time.
		for (Iterator instanceIterator = toolboxes.iterator();
			 instanceIterator.hasNext(); )
		{
			ToolboxRep toolbox = (ToolboxRep) instanceIterator.next();
			// Runs for each new site instance, outside the lock and regardless of zombie mode.
			toolbox.initializeInstance();
		}
	}

	/**
	 * Returns whether this is a new database
	 */	
	public boolean isNewDatabase() {
		// A schema startup version of 0 is read as a database with no earlier schema, so there is
		// nothing stored to upgrade.
		return Rdbms.getSchemaStatus().startupVersion == 0;
	}

	////////////////////////////////////////////////////////////////////////
	//	Keyed Attributes Upgrade
	////////////////////////////////////////////////////////////////////////

	/**
	 *	Checks if the stored keyed attributes version is older than the
	 *	current one and reloads keyed attributes if it is.
	 */	
	private void upgradeKeyedAttributes() throws DataException {
		// The marker lives as a keyed attribute on the system root folder, so it persists with the
		// data rather than in memory.
		final String KEY = "KeyedAttributesVersion";
		final int VERSION = 2;

		Folder systemRoot = getSystemRoot();
		Integer keyAttributesVersion = (Integer) systemRoot.getKeyedAttribute(KEY);
		// Example: a stored value of null or 1 triggers the reload and is then set to 2; a stored
		// 2 or higher skips everything.
		if ((keyAttributesVersion == null) || (keyAttributesVersion.intValue() < VERSION)) {
			// A new database has nothing to rewrite, but the version marker is still written so
			// the check does not fire again.
			if (!isNewDatabase()) {
			    log.info("Upgrading keyed attributes...");
				// Passing true reports errors for the whole tree walked from the system root.
				reloadKeyedAttributes(systemRoot, true);
			}

			DataEditor editor = new DataEditor(systemRoot);
			try {
				systemRoot.setKeyedAttribute(KEY, new Integer(VERSION));
				// Saving inside try/finally makes sure the editor is closed even if the save
				// throws.
				editor.save();
			} finally {				    
				editor.close();
			}
		}
	}

	/**
	 * Rewrites every keyed attribute of an item with its own value, then recurses into folder
	 * contents, so all attributes are stored again by the current code.
	 */
	private void reloadKeyedAttributes(Folderable item, boolean reportErrors) {
		try {
			// An item with no keys is neither edited nor saved; only its children, if any, are
			// visited.
			Set keys = item.getKeyedAttributesKeySet();
			if (keys.size() > 0) {
				// Values are copied into a map before editing starts, so the key set is not walked
				// while attributes are being set.
				Map map = new HashMap();
				for (Iterator keyIterator = keys.iterator();
					 keyIterator.hasNext(); )
				{
					Object key = keyIterator.next();
					Object value = item.getKeyedAttribute(key);
					map.put(key, value);
				}

				DataEditor editor = new DataEditor(item);
				try {
					for (Iterator entryIterator = map.entrySet().iterator();
						 entryIterator.hasNext(); )
					{
						Map.Entry entry = (Map.Entry) entryIterator.next();
						item.setKeyedAttribute(entry.getKey(), entry.getValue());
					}

					editor.save();
				} finally {				    
					editor.close();
				}
			}
		} catch (Throwable e) {
			warn(item, reportErrors, e);
		}

		if (item instanceof Folder) {
			try {
				Folder folder = (Folder) item;
				for (Iterator contentIterator = folder.getContents();
					 contentIterator.hasNext(); )
				{
					// Children report errors if the parent does or if the parent is the root
					// folder; example: a call with false on a root folder passes true to each
					// direct child.
					reloadKeyedAttributes(
						(Folderable) contentIterator.next(),
						(reportErrors || folder.isRoot())
					);
				}
			} catch (Throwable e) {
				warn(item, reportErrors, e);
			}
		}
	}

	private static void warn(Folderable item, boolean reportErrors, Throwable e) {
		// Missing items are expected during the sweep and are never logged; others are logged only
		// when reporting is on and warn level is enabled.
		if (reportErrors && log.isWarnEnabled() && !(e instanceof DataNotFoundException)) {
			String object = "";

			try {
				// The item's toString is called inside its own try block, so a throwing toString
				// still lets the warning be logged without the description.
				object = ": " + item;
			} catch (Throwable x) {
				//	Trap if overridden toString throws exceptions.
			}

			log.warn("Error reloading keyed attributes" + object, e);
		}
	}

	////////////////////////////////////////////////////////////////////////
	//	Registration
	////////////////////////////////////////////////////////////////////////

	public void register(ToolboxRep toolbox) {
		// Adds to the per-instance list walked by the constructor's initialization loops;
		// registering the same toolbox twice makes it run twice.
		toolboxes.add(toolbox);
	}

	////////////////////////////////////////////////////////////////////////
	//	Factories
	////////////////////////////////////////////////////////////////////////

	public Unique.Id makeUniqueId(String text) {
		return RdbiUniqueId.fromString(text);
	}

	public Unique.Id makeUniqueId(int idCode) {
		return new RdbiUniqueId(idCode);
	}

	public Unique.Id makeUniqueId(String prefix, int idCode) {
		// Concatenates and parses; example: prefix "x" and idCode 42 yield the text "x42" handed
		// to fromString.
		return makeUniqueId(prefix + idCode);
	}

	public Revision.Number makeRevisionNumber(String text) {
		return new RdbiRevisionNumber(text);
	}

	public Version.Number makeVersionNumber(String text) {
		return new RdbiVersionNumber(text);
	}

	////////////////////////////////////////////////////////////////////////
	//	Toolboxes
	////////////////////////////////////////////////////////////////////////

	public ContentTypeToolbox getContentTypeToolbox() {
		return contentTypeToolbox;
	}

	public ContentItemToolbox getContentItemToolbox() {
		return contentItemToolbox;
	}

	public TemplateToolbox getTemplateToolbox() {
		return templateToolbox;
	}

	public AccountToolbox getAccountToolbox() {
		return accountToolbox;
	}

	public ScheduleToolbox getScheduleToolbox() {
		return scheduleToolbox;
	}

	public SelectionListToolbox getSelectionListToolbox() {
		return selectionListToolbox;
	}

	public WorkflowToolbox getWorkflowToolbox() {
		return workflowToolbox;
	}

	public SearchToolbox getSearchToolbox() {
		return searchToolbox;
	}

	public PublishingTargetToolbox getPublishingTargetToolbox() {
		return publishingTargetToolbox;
	}

	public PortalToolbox getPortalToolbox() {
		return portalToolbox;
	}

	public PortletToolbox getPortletToolbox() {
		return portletToolbox;
	}

	/**
	 * Deletes all edit locks.
	 */
	public void deleteAllEditLocks()
		throws DataException, ContentSecurityException
	{
		// With no current user the admin check is skipped entirely; only a known non-admin user is
		// refused.
		AccountUser user = getCurrentUser();
		if (user != null && !user.isAdmin()) {
			throw new ContentSecurityPermissionDeniedException(
				"Only administrators are permitted to delete all edit locks",
				"deleteAllEditLocks"
			);
		}
		
		// The edit-locks handler is looked up from the database API by its Class, resolved once
		// and cached in a static field.
		RdbmsEditLocks rdbmsLocks = (RdbmsEditLocks) rdbmsApi.getType(
			(rdbmsEditLocksClass == null)
				? (rdbmsEditLocksClass = loadClass("com.lansadex.content.rdbms.RdbmsEditLocks"))
				: rdbmsEditLocksClass);

		rdbmsLocks.deleteAll();
	}
	

	/**
	 * Cached Class objects filled lazily through loadClass; null means not yet resolved.
	 */
	static Class rdbiSiteRepClass;
	static Class rdbmsEditLocksClass;
	static Class folderClass;


	////////////////////////////////////////////////////////////////////////
	//	Unique Objects
	////////////////////////////////////////////////////////////////////////

	/**
	 * Returns a unique object given its directory identifier.
	 */	
	public Unique getUniqueObject(Unique.Id uid)
		throws DataException
	{
		int id = uid.getIdCode();

		// The directory row's item type selects the RdbiDirectoryClass that turns the row into the
		// matching data object.
		DbDirectoryContent item = getRdbmsApi().selectDirectoryContent(id);
		RdbiDirectoryClass directoryClass = RdbiDirectoryClass.getClass(item.directoryItem.itemType);

		return directoryClass.getObject(this, item);
	}

	/**
	 * Returns a unique folder by id.
	 */
	public Folder getUniqueFolder(int id) throws DataException {
		// Builds the folder object directly from the id without the item-type dispatch that
		// getUniqueObject does.
		return new RdbiFolder(this, id);
	}

	/**
	 * Returns a unique folder by id.
	 */
	public Folder getUniqueFolder(Unique.Id id) throws DataException {
		return getUniqueFolder(id.getIdCode());
	}

	/**
	 * Returns a particular version of a unique object given its directory identifier.
	 */
	public Unique getUniqueObject(Unique.Id uid, Version.Number versionNumber)
		throws DataException
	{
		// Both arguments are cast to the Rdbi implementations; other implementations raise
		// ClassCastException before the try block.
		int id = ((RdbiUniqueId) uid).getIdCode();
		int version = ((RdbiVersionNumber) versionNumber).getValue();
		// Version 0 is treated as "current", so the archive table is not consulted.
		if (version == 0) {
			//	Shortcut straight to the current object.
			return getUniqueObject(uid);
		}

		try {
			//	Attempt to retrieve the archived directory item.
			DbDirectoryItem item = (DbDirectoryItem)
				getRdbmsApi().getDirectory().select(id, version);
			RdbiDirectoryClass directoryClass =
				RdbiDirectoryClass.getClass(item.itemType);
			return directoryClass.getArchivedObject(this, item);
		} catch (Throwable x) {
			try {
				//	Fall back to the current version if it matches.
				DbDirectoryContent item =
					getRdbmsApi().selectDirectoryContent(id);
				// Example: asking for version 3 when the live row is version 3 returns the current
				// object; if the live row is version 4, the not-found exception is thrown.
				if (item.directoryItem.version == version) {
					RdbiDirectoryClass directoryClass =
						RdbiDirectoryClass.getClass(item.directoryItem.itemType);
					return directoryClass.getObject(this, item);
				}
			} catch (DataNotFoundException e) {
			}
			throw new DataItemIdVersionNotFoundException(id, version);
		}
	}

	/**
	 * Returns a unique object given its uuid identifier.
	 */
	public Unique getUniqueObject(String uuid) throws DataException {
		try {
			DbDirectoryContent item = getRdbmsApi().selectDirectoryContent(uuid);
			RdbiDirectoryClass directoryClass =
				RdbiDirectoryClass.getClass(item.directoryItem.itemType);
			return directoryClass.getObject(this, item);
		} catch (Throwable t) {
			// An existing uuid-not-found exception is rethrown as is; every other failure is
			// replaced by a new one carrying this uuid.
			if (t instanceof DataItemUuidNotFoundException)
				throw (DataItemUuidNotFoundException) t;

			throw new DataItemUuidNotFoundException(uuid);
		}
	}

	/**
	 * Imports into the existing object with the document root's uuid, or into a newly created
	 * object of the type named by the root's type attribute when none is found.
	 */
	public Object importDocument(Document document)
		throws DataException
	{
		Folderable folderable;

		Element root = document.getRootElement();
		try {
			String uuid = root.valueOf("@uuid");
			folderable = (Folderable) getUniqueObject(uuid);

			if (folderable instanceof RdbiContentType) {
				RdbiContentType cType = (RdbiContentType) folderable;
				// Loads the content type without field definitions, since the import that follows
				// supplies them.
				cType.load(false);  //	No need to load field defs twice.
			}
		} catch (DataNotFoundException x) {
			String type = root.valueOf("@type");
			// Maps the type name to a directory item type code, which picks the class that creates
			// the empty object.
			int itemType = DbDirectoryItem.Types.names.getValue(type);
			folderable = RdbiDirectoryClass.getClass(itemType).createObject(this);
		}

		folderable.importDocument(document);
		return folderable;
	}

	////////////////////////////////////////////////////////////////////////
	//	Folders & Sections
	////////////////////////////////////////////////////////////////////////

	/**
	 * Returns the root folder.
	 */
	public Folder getRootFolder() {
		try {
			// Failure to open the root folder is treated as fatal and rethrown unchecked, so
			// callers need not declare DataException.
			return new RdbiFolder(this, RdbmsApi.SystemIds.ROOT_FOLDER);
		} catch (DataException e) {
		    throw new ContentRuntimeException(
				"RdbmsSite.RdbmsSite(): failure finding root folder: ", e
			);
		}
	}

	/**
	 * Returns a list of the sections of this site (folders directly under the root folder).
	 */
	public List getSections() throws DataException {
		List list = new ArrayList();

		Folder root = getRootFolder();
		// Keeps only Folder elements and sorts them by name, so sections come back in name order
		// and other items under the root are left out.
		FolderElementSelectorByClass classSel =
			new FolderElementSelectorByClass(
				(folderClass == null)
					? (folderClass = loadClass("com.lansadex.content.data.Folder"))
					: folderClass
			);
		FolderElementComparatorByName sortByName =
			new FolderElementComparatorByName();
		for (
			Iterator iter = root.getContentsSelectedSorted(classSel, sortByName);
			iter.hasNext(); )
		{
			list.add(iter.next());
		}
		return list;
	}

	/**
	 * Returns the system root folder.
	 */
	public Folder getSystemRoot() {
		try {
			return new RdbiFolder(this, RdbmsApi.SystemIds.SYSTEM_FOLDER);
		} catch (DataException e) {
		    throw new ContentRuntimeException(
				"RdbmsSite.RdbmsSite(): failure finding system root folder: ", e
			);
		}
	}


	/**
	 * Returns the temp folder.  If it does not already exist, one is created on
	 * the fly
	 */
	public Folder getTempFolder() throws DataException {
		Folder tempFolder = null;
		try {
			// Any DataException while opening, not only not-found, leads to creating the folder.
			tempFolder = new RdbiFolder(this, RdbmsApi.SystemIds.TEMP_FOLDER);
			return tempFolder;
		} catch (DataException e) {
			return createTempFolder();
		}
	}

	private Folder createTempFolder() throws DataException {
		// Built with the fixed temp-folder id, so later getTempFolder calls find it by that id
		// instead of creating another.
		Folder tempFolder = new RdbiFolder(this, false, RdbmsApi.SystemIds.TEMP_FOLDER);
		tempFolder.edit();
		// Placed under the system root with the name TEMP before saving.
		tempFolder.setContainer(getSystemRoot());
		tempFolder.setName("TEMP");
		tempFolder.save();
		tempFolder.cancel();
		return tempFolder;
	}

	private void cleanupTempFolder() throws DataException {
		// Only the first cluster node to start purges the folder, so nodes that start later leave
		// its contents alone.
		if (ClusterStartup.isFirst()) {
			Folder tempFolder = getTempFolder();
			Iterator content = tempFolder.getContents();
			while (content.hasNext()) {
				Object item = content.next();
				// Items that are not Editable cannot be deleted this way and are left in place.
				if (item instanceof Editable) {
					((Editable) item).delete();
				}
			}
		}
	}

	/**
	 * Creates an unsaved folder that is already open for editing.
	 * After editing the folder, call {@link Editable#save}.
	 */
	public Folder createFolder() throws DataException  {
		// Returned already in edit mode; the caller must save it for the folder to be stored.
		Folder newFolder = new RdbiFolder(this);
		newFolder.edit();
		return newFolder;
	}

	////////////////////////////////////////////////////////////////////////
	//	Package API
	////////////////////////////////////////////////////////////////////////

	/**
	 * Returns the relational database API.
	 */	
	public RdbmsApi getRdbmsApi() {
		return rdbmsApi;
	}

	/**
	 * Returns the workflow server API interface.
	 */	
	public WorkflowServerApi getWorkflowServerApi() 
		throws DataException
	{
		// Created lazily on first use and then reused for this site instance; the check is not
		// synchronized.
		if (workflowApi == null) {
			workflowApi = new WorkflowServerApi(this);
		}

		return workflowApi;
	}

	/**
	 * Generates a unique id value.
	 */
	public int generateUniqueIdValue() {
		try {
			// Failures surface as an unchecked exception carrying the original exception's text.
			return rdbmsApi.getUniqueIds().nextId();
		} catch (DataException e) {
			throw new ContentRuntimeException(
				"RdbiSiteRep.generateUniqueIdValue(): " + e
			);
		}
	}

	/**
	 * Returns a directory object given the id.
	 */
	public RdbiDirectoryObject getDirectoryObject(int directoryId) throws DataException {
		Unique u = getUniqueObject(new RdbiUniqueId(directoryId));
		// Throws ClassCastException if the id resolves to an object that is not an
		// RdbiDirectoryObject.
		return (RdbiDirectoryObject) u;
	}

	/**
	 * Returns a generic folder for the root folder.
	 */
	public RdbiFolder getRdbiRootFolder() {
		return (RdbiFolder) getRootFolder();
	}

	/**
	 * Returns a generic folder for the system root folder.
	 */
	public RdbiFolder getRdbiSystemRoot() {
		return (RdbiFolder) getSystemRoot();
	}

	/**
	 * Returns the site rep.
	 */
 	public RdbiSiteRep getSiteRep() {
		return this;
	}

	/**
	 * Returns the community item templating folder, or null if it does not exists.
	 */
	public Folder getCommunityTemplatingSection() throws DataException {
		try {
			return new RdbiFolder(this, RdbmsApi.SystemIds.COMMUNITY_TEMPLATING_FOLDER);
		}
		catch (DataNotFoundException e) {
			return null;
		}
	}

	/**
	 * Returns a collection of unique objects.  No error is generated if one of the
	 * directory ids is not found.
	 */
	public List getUniqueObjects(Set directoryIds) throws DataException {
		// Set elements must be Integer directory ids; the result follows the set's iteration order
		// and may be shorter than the set.
		List objects = new java.util.ArrayList(directoryIds.size());
		for (Iterator idIterator = directoryIds.iterator();
			 idIterator.hasNext(); )
		{
			try {
				int directoryId = ((Integer) idIterator.next()).intValue();
				RdbiUniqueId uniqueId = new RdbiUniqueId(directoryId);
				Unique uniqueObject = getUniqueObject(uniqueId);
				objects.add(uniqueObject);
			} catch (DataNotFoundException x) {
				//	Slough off exception to next id.
			}
		}

		return objects;
	}

	/**
	 * Returns the current user.
	 */
	public AccountUser getCurrentUser() {
		try {
			// The cache is reused only while its user id matches the database session's current
			// user id, so a user switch made directly on the API is still picked up.
			if (cachedCurrentUser == null ||
				cachedCurrentUser.getId() != getCurrentUserId())
			{
				DbAccountUser dbUser = rdbmsApi.getCurrentUser();
				cachedCurrentUser = (dbUser == null)
					? null
					: RdbiAccountUser.get(this, dbUser);
			}
		}
		catch (DataException x) {
			// A lookup failure clears the cache and returns null, which the admin check in
			// deleteAllEditLocks treats as no user.
			cachedCurrentUser = null;
		}

		return cachedCurrentUser;
	}

	public int getCurrentUserId() {
		// Assumes the API object is an RdbmsBase; the user id comes from its session state.
		return ((RdbmsBase) rdbmsApi).getUserId();
	}

	/**
	 *	Sets the current user.
	 */
	public void setCurrentUser(AccountUser user) {
		if (user == null) {
			// Passing null clears the session user on the database API.
			rdbmsApi.setCurrentUser(null);
		} else {
			rdbmsApi.setCurrentUser(((RdbiAccountUser) user).getDbAccountUser());
		}
		
		// The cache is dropped rather than set to user, so the next getCurrentUser reloads it
		// through the database API.
		cachedCurrentUser = null;
	}
	

	/**
	 * Creates a temporary file on the server.
	 */
	public TempFile createTempFile()
		throws DataException
	{
		return rdbmsApi.getContentItems().createTempFile();
	}

	public String getName() { return siteName; }
	/**
	 * The default value is ignored; the stored site name is always returned.
	 */
	public String getName(String defaultValue) { return siteName; }
	public void setName(String newName) { siteName = newName; }
	public int getNameMaxLength() { return getRdbmsApi().getMaxNameLength(); }

	public String getTypeString() { return "site"; }
	public Iterator getAllSites()
	{
		// Only one site exists, so the iterator yields this instance alone.
		return Collections.singletonList((Object)this).iterator(); 
	}
	
	public Site getSite(String siteName)
	{
		// Delegates to createSite, so looking up a site by name renames this one and returns it.
		return createSite(siteName);
	}

	public Site createSite(String newSiteName) 
	{
		// No new site is made; this instance is renamed and returned.
		setName(newSiteName);
		return this;
	}
	
	public void deleteSite(Site s)
	{
		// Does nothing, whatever site is passed in.
		return;
	}
	
	private String siteName = "A Site";
	
	/**
	 * Resolves a class by name for the cached Class fields, turning the checked
	 * ClassNotFoundException into an unchecked NoClassDefFoundError so it can run inside field
	 * initializers and expressions.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException x) {
			throw new NoClassDefFoundError(x.getMessage());
		}
	}
}
