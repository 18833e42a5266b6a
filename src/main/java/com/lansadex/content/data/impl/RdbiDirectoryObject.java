/*
 * Models a named item that lives in a folder and is stored as one directory row in a relational
 * store. The row is a DbDirectoryItem reached through the abstract getDbDirectoryContent, and
 * extra data sits in a lazily built RdbiDirectoryData. Setters call checkModifyOk, change a row
 * field and then call markModified; save checks edit permission, assigns a uuid, packs the data
 * into the row, delegates to the superclass, drops cached data and version objects, and writes any
 * ACL held back while the object was new. Export builds a dom4j document whose references list is
 * filled as objects are met, and the inner Importer applies such a document back onto the row.
 * Publishing callbacks update publishing info and record version events, and versioning behaviour
 * is swapped in through the DirectoryVersionTools inner classes.
 */
package com.lansadex.content.data.impl;

import com.lansadex.content.ContentException;
import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.ContentSystem;
import com.lansadex.content.ImplementationManager;
import com.lansadex.content.StringResource;
import com.lansadex.content.data.Account;
import com.lansadex.content.data.AccountToolbox;
import com.lansadex.content.data.AccountUser;
import com.lansadex.content.data.ActiveVersion;
import com.lansadex.content.data.ActiveVersionTools;
import com.lansadex.content.data.ArchivedVersion;
import com.lansadex.content.data.ArchivedVersionTools;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.DataAccess;
import com.lansadex.content.data.EditableTools;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Folderable;
import com.lansadex.content.data.KeyedAttributes;
import com.lansadex.content.data.Nameable;
import com.lansadex.content.data.PortletConfig;
import com.lansadex.content.data.Publishable;
import com.lansadex.content.data.Revision;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.SiteOperation;
import com.lansadex.content.data.Unique;
import com.lansadex.content.data.Version;
import com.lansadex.content.data.VersionTools;
import com.lansadex.content.data.Versioning;
import com.lansadex.content.data.error.DataContainerDeletedException;
import com.lansadex.content.data.error.DataDeleteArchivedVersionException;
import com.lansadex.content.data.error.DataEditArchivedVersionException;
import com.lansadex.content.data.error.DataEditPermissionDeniedException;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataExpirationStatusException;
import com.lansadex.content.data.error.DataItemUuidNotFoundException;
import com.lansadex.content.data.error.DataMissingContainerException;
import com.lansadex.content.data.error.DataMissingItemNameException;
import com.lansadex.content.data.error.DataNotFoundException;
import com.lansadex.content.data.util.DataEditor;
import com.lansadex.content.publish.Publisher;
import com.lansadex.content.rdbms.DbAccountUser;
import com.lansadex.content.rdbms.DbDirectoryContent;
import com.lansadex.content.rdbms.DbDirectoryItem;
import com.lansadex.content.rdbms.DbEditLockType;
import com.lansadex.content.rdbms.DbPortletConfig;
import com.lansadex.content.rdbms.RdbmsApi;
import com.lansadex.content.rdbms.RdbmsPortal;
import com.lansadex.content.rdbms.RdbmsPortletConfigs;
import com.lansadex.content.rdbms.RdbmsSecurities;
import com.lansadex.content.search.SearchHelper;
import com.lansadex.content.security.ContentSecurityManager;
import com.lansadex.content.security.Permission;
import com.lansadex.content.security.PortalAccessRoleMap;
import com.lansadex.content.security.Role;
import com.lansadex.content.security.error.ContentSecurityException;
import com.lansadex.content.util.portal.PortalId;

import java.io.ObjectStreamException;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * Abstract implementation of an object in the rdbi directory.
 * Objects in the directory have a name, have an associated folder, and can have revisions.
 */
public abstract class RdbiDirectoryObject extends RdbiObject implements Nameable, Folderable {

  /**
   * Receives warnings from the publishing callbacks and debug messages for accounts that cannot be
   * resolved while the ACL is built.
   */
  private static final Log LOG = LogFactory.getLog(RdbiDirectoryObject.class);
  
  /** the version tools for this object */
  private DirectoryVersionTools versionTools = new NullVersionTools();
  /** the lazily created data of this object */
  private RdbiDirectoryData data = null;
  /**
   * Holds a per-thread list only while exportDocument runs exportData; writeReplace appends each
   * directory object serialized in that time, and those objects later become export references. At
   * any other time the value is null, so serializing records nothing.
   */
  private static final ThreadLocal serialized = new ThreadLocal();

  /**
   * Account id to role id map that setACL holds while the object is not yet persistent; save
   * writes it once the object has been stored and then resets it to null.
   */
  private HashMap cacheAccountAcl = null;
  /**
   * Portal id to access role map, held back and written by save in the same way as the account
   * map; save writes only when both caches are non-null.
   */
  private HashMap cachePortalMap = null;
  
  RdbiDirectoryObject(final OwningSite owner, final boolean hasRep) {
    // Delegates with wasArchived set to false, so objects built through this constructor are
    // treated as not archived.
    this(owner, hasRep, false);
  }

  /**
   * Construct an empty instance.
   */
  RdbiDirectoryObject(final OwningSite owner, final boolean hasRep, final boolean wasArchived) {
    super(owner, hasRep, wasArchived);
  }

  //
  // common directory methods
  //

  public int getId() throws DataException {
    // The id is the directory id of the underlying row; hashCode and equals use the same value.
    return getDbDirectoryId();
  }

  public Unique.Id getUniqueId() throws DataException {
    // Wraps the directory id, so two objects have equal unique ids exactly when their directory
    // ids match.
    return new RdbiUniqueId(getDbDirectoryId());
  }

  public boolean equalIds(final Unique unique) throws DataException {
    // A null argument gives false rather than an exception.
    if (unique == null) {
      return false;
    }
    // Compares this object's id wrapper with whatever unique id the other object reports.
    return getUniqueId().equals(unique.getUniqueId());
  }

  /**
   * Returns the uuid of this object, assigning one first if the object is new and has none.
   */
  public String getUUID() throws DataException {
    final DbDirectoryItem dirItem = getDbDirectoryItem();
    // assignUUID runs before the read so that a new object gets its uuid on first request; the
    // uuid is stored in the row, so every later call returns the same value.
    assignUUID(dirItem);
    return dirItem.uuid;
  }

  public void setUUID(final String uuid) throws DataException {
    // Follows the setter pattern of this class: checkModifyOk first, change the row field, then
    // markModified. The format and uniqueness of the uuid are not checked here.
    checkModifyOk();

    getDbDirectoryItem().uuid = uuid;

    markModified();
  }

  /**
   * Assigns a generated uuid to a new item without one, or the predefined uuid for system items.
   */
  private void assignUUID(final DbDirectoryItem dirItem) throws DataException {
    // Only a new object without a uuid receives one; a persistent object keeps whatever value its
    // row holds.
    if (!isPersistent() && (dirItem.uuid == null)) {
      // Directory ids above 1000 get a freshly generated uuid, and ids of 1000 or less take the
      // uuid predefined for that id. For example, id 1001 gets a new uuid, while id 3 gets the
      // predefined one.
      if (dirItem.directoryId > 1000) {
        dirItem.uuid = ContentSystem.generateUUID();
      }
      else {
        dirItem.uuid = RdbmsApi.SystemIds.getPredefinedUUID(dirItem.directoryId);
      }
    }
  }

  /**
   * Serializes this object as a proxy holding its uuid.
   */
  protected Object writeReplace() throws ObjectStreamException {
    // Java serialization calls this in place of writing the object itself. The stream holds only a
    // SerializedProxy carrying the uuid, and its readResolve looks the object up again on the
    // reading side.
    try {
      final List list = (List)serialized.get();
      // The list exists only while exportDocument is exporting data; recording this object there
      // makes it an export reference afterwards.
      if (list != null) {
        list.add(this);
      }
      return new SerializedProxy(getUUID());
    }
    catch (final DataException e) {
      // writeReplace may only declare ObjectStreamException, so the checked DataException is
      // wrapped in a runtime exception.
      throw new ContentRuntimeException("Failed to get this object's UUID", e);
    }
  }
  
  public void setAttribute(final int att) throws DataException {
    checkModifyOk();

    // ORs the given bits into the stored flags. For example, flags 0101 with att 0010 give 0111.
    // Setting a bit that is already set leaves the flags unchanged but still marks the object
    // modified.
    getDbDirectoryItem().attributes |= att;

    markModified();
  }

  public void clearAttribute(final int att) throws DataException {
    checkModifyOk();

    // ANDs with the complement, so only the bits in att are cleared. For example, flags 0111 with
    // att 0010 give 0101.
    getDbDirectoryItem().attributes &= ~att;

    markModified();
  }

  public boolean hasAttribute(final int att) throws DataException {
    // True when any bit of att is set, not necessarily all of them. For example, flags 0100 with
    // att 0110 give true.
    return ((getDbDirectoryItem().attributes & att) != 0);
  }

  public Date getCreatedDate() throws DataException {
    return getDbDirectoryItem().createdDate;
  }

  public AccountUser getCreatedUser() throws DataException {
    final int id = getDbDirectoryItem().createdUserId;
    // -1 means no creator is recorded; null is also returned when the account can no longer be
    // found.
    if (id == -1) {
      return null;
    }
    try {
      return RdbiAccountUser.get(getOwner(), id);
    }
    catch (final DataNotFoundException x) {
      return null;
    }
  }

  public Date getModifiedDate() throws DataException {
    return getDbDirectoryItem().modifiedDate;
  }

  public AccountUser getModifiedUser() throws DataException {
    // Uses the same pattern as getCreatedUser: -1 or an account that cannot be found gives null.
    final int id = getDbDirectoryItem().modifiedUserId;
    if (id == -1) {
      return null;
    }
    try {
      return RdbiAccountUser.get(getOwner(), id);
    }
    catch (final DataNotFoundException x) {
      return null;
    }
  }

  public Revision.Number getRevisionNumber() throws DataException {
    // Wraps the revision counter stored in the row.
    return new RdbiRevisionNumber(getDbDirectoryItem().revision);
  }

  public int getSize() throws DataException {
    // The stored size comes from computeSize during save, which returns 0 unless a subclass
    // overrides it.
    return getDbDirectoryItem().size;
  }
  
  public boolean isVersioningEnabled() throws DataException {
    // Delegates to the current version tools. The default NullVersionTools answers false until
    // setVersionTools installs other tools.
    return versionTools.isVersioningEnabled();
  }
  
  public Version getVersion() throws DataException {
    // With the default NullVersionTools this throws UnsupportedOperationException; versioned
    // subclasses must install other tools first.
    return versionTools.getVersion();
  }

  public Version.Number getVersionNumber() throws DataException {
    // Reads the row's version field directly, without the version tools; the publishing callbacks
    // overwrite this field from the content version.
    return new RdbiVersionNumber(getDbDirectoryItem().version);
  }

  public EditableTools getEditableTools() throws DataException {
    // Builds new tools on each call. Their getVersionTools returns the active version tools, or
    // null when the current tools are archived or null tools.
    return new DirectoryEditableTools();
  }
  
  public VersionTools getVersionTools() {
    return versionTools;
  }

  public void setVersionTools(final DirectoryVersionTools versionTools) {
    // The cached version object of the previous tools is not carried over, because each tools
    // instance holds its own.
    this.versionTools = versionTools;
  }
  
  //
  // implementation of Nameable
  //

  public String getName() throws DataException {
    // May be null or empty for unsaved objects, and dbErase sets it to the empty string;
    // checkSaveOk rejects a blank name.
    return getDbDirectoryItem().itemName;
  }

  public String getName(final String defaultValue) {
    // Any DataException is swallowed and the default is returned instead.
    try {
      return getName();
    }
    catch (final DataException e) {
      return defaultValue;
    }
  }
  
  public void setName(final String newName) throws DataException {
    checkModifyOk();

    // The length is not checked against getNameMaxLength here.
    getDbDirectoryItem().itemName = newName;

    markModified();
  }

  public int getNameMaxLength() {
    // The limit is supplied by the RDBMS API rather than fixed in this class.
    return getRdbmsApi().getMaxNameLength();
  }

  //
  // implementation of Unique
  //

  public String getTypeString() throws DataException {
    final DbDirectoryItem item = getDbDirectoryItem();
    // The resource key is "DirectoryType" followed by the numeric item type; for example, type 2
    // gives the key DirectoryType2.
    return StringResource.get("DirectoryType" + item.itemType);
  }

  //
  // implementation of Folderable
  //

  public Folder getContainer() throws DataException {
    final int containerId;
    Folder result;
    // A folder id of -1 means the object has no container.
    if ((containerId = getDbDirectoryItem().folderId) == -1) {
      result = null;
    }
    else {
      try {
        result = getSiteRep().getUniqueFolder(containerId);
      }
      catch (final DataNotFoundException e) {
        // A folder id that no longer resolves also yields null rather than an error.
        result = null;
      }
    }
    return result;
  }
  
  /**
   * Returns the folder directly below the root that contains this object,
   * or null if there is none.
   */
  public Folder getSectionFolder() throws DataException {
    // A folder starts the walk from itself; any other object starts from its container.
    Folder parent, folder = (this instanceof Folder) ? ((Folder)this) : getContainer();
    
    // Climbs while a parent exists and is not the root. For a path root/A/B/item, the walk starts
    // at B; A is not root, so folder becomes A; A's parent is the root, so the loop stops with A.
    while ((parent = folder == null ? null : folder.getContainer()) != null && !parent.isRoot()) {
      folder = parent;
    }
    
    // A null parent means the root was never reached, so null is returned. For a folder directly
    // under the root, parent is the root and the folder itself is returned; for an item stored in
    // the root itself, the root's own parent is used and the result depends on it.
    return parent == null ? null : folder;
  }

  public void setContainer(final Folder destination) throws DataException {
    checkModifyOk();
    
    // The destination must be an RdbiFolder, or the cast throws; only its directory id is stored.
    final RdbiFolder dest = (RdbiFolder)destination;
    
    getDbDirectoryItem().folderId = dest.getDbDirectoryId();

    markModified();
  }

  public Folderable copy() throws DataException, ContentSecurityException {
    // Subclasses that support copying override this; the base method always throws, naming the
    // object in the message.
    throw new ContentRuntimeException("Copy() not supported for this object:" + getName());
  }
  
  /**
   * Copies the name, container, targeting and data into the copy; uuid, owner, dates and attribute
   * flags are not copied. Both arguments must be RdbiDirectoryObject instances, and the setters on
   * the copy run their own checkModifyOk.
   */
  protected static void copyDirectoryObject(final Folderable original, final Folderable copy) throws DataException {
    final RdbiDirectoryObject o, c;
    c = (RdbiDirectoryObject)copy;
    o = (RdbiDirectoryObject)original;
    
    c.setName(o.getName());
    c.setContainer(o.getContainer());
    c.getDbDirectoryItem().targeting = o.getDbDirectoryItem().targeting;

    // The data is copied through RdbiDirectoryData.copy, so the copy gets the original's keyed
    // attributes and other data.
    c.getData().copy(o.getData());
  }

  public String[] getPath() throws DataException {
    // The path of an item is the path of its folder; the item's own name is not included.
    final Folder folder = getContainer();
    if (folder == null) {
      // An object without a container has an empty path, so makePath turns it into the separator
      // alone.
      return new String[0];
    }
    return folder.getPath();
  }
  
  public String[] getPathIds() throws DataException {
    // Same as getPath, but built from folder ids instead of folder names.
    final Folder folder = getContainer();
    if (folder == null) {
      return new String[0];
    }
    return folder.getPathIds();
  }
  
  public String[] getSystemPath() throws DataException {
    return getContainer().getSystemPath();
  }

  public String getPath(final String separator) throws DataException {
    // The path is joined with the given separator, for example "/a/b".
    return makePath(getPath(), separator);
  }

  public String getPathName(final String separator) throws DataException {
    // For a non-folder the name is appended after a literal '/', whatever separator was passed.
    String path = makePath(getPath(), separator);
    if (!(this instanceof Folder)) {
      // A path of length 1 is the bare separator, so no extra slash is added: an item x in a
      // root-level path gives "/x", and in "/a" gives "/a/x".
      if (path.length() > 1) {
        path += '/';
      }
      path += getName();
    }
    // Folders return only their container's path, without their own name.
    return path;
  }

  public String getPathIds(final String separator) throws DataException {
    // Same joining rule as getPath(separator), applied to folder ids.
    return makePath(getPathIds(), separator);
  }

  public String getSystemPath(final String separator) throws DataException {
    // Same joining rule, applied to the system path of the container.
    return makePath(getSystemPath(), separator);
  }

  /**
   * Puts the separator in front of each element, so ["a","b"] with "/" gives "/a/b"; an empty
   * array gives just "/".
   */
  private String makePath(final String [] pathArray, final String separator) {
    String path = new String();
    for (int i = 0; i < pathArray.length; i++) {
      path += separator + pathArray[i];
    }
    if (path.length() == 0) {
      path = separator;
    }
    return path;
  }

  
  //
  // implementation of OwningUser
  //

  public AccountUser getOwnerUser() throws DataException {
    // Both -1 and 0 mean no owner; save replaces 0 with the current user's id, but leaves -1
    // unchanged.
    final int id = getDbDirectoryItem().ownerUserId;
    if (id == -1 || id == 0) {
      return null;
    }
    try {
      return RdbiAccountUser.get(getOwner(), id);
    }
    catch (final DataNotFoundException x) {
      return null;
    }
  }

  public void setOwnerUser(final AccountUser owner) throws DataException, ContentSecurityException {
    // The current user needs the CHANGE_OWNER permission on this object; this check runs before
    // the modify check.
    final AccountUser user = getSite().getCurrentUser();
    user.checkPermission(this, Permission.CHANGE_OWNER);
    
    checkModifyOk();
    
    int id = -1;
    // A null owner is stored as -1, meaning no owner, which save does not overwrite; any other
    // owner must be an RdbiAccountUser.
    if (owner != null) {
      id = ((RdbiAccountUser)owner).getDbDirectoryId();
    }
    getDbDirectoryItem().ownerUserId = id;
    
    markModified();
  }


  /**
   * Returns the portlets associated with this object, including inherited ones.
   */
  public Collection getAssociatedPortlets() throws DataException {
    // The public form always validates, so portlets inherited from folders are included.
    return getAssociatedPortlets(true);
  }

  /**
   * Returns the single associated portlet found without validation, or null.
   */
  public PortletConfig getAssociatedPortletUnderConstruction() throws DataException {
    // The unvalidated lookup returns either an empty set or exactly one config, so the first
    // element is the only one.
    Collection portlet = getAssociatedPortlets(false);
    return !portlet.isEmpty() ? (PortletConfig) portlet.iterator().next() : null;
  }

  /** 
   * Gets the associated portlets.
   *
   * @throws DataException 
   */
  private Collection getAssociatedPortlets(boolean validate) throws DataException {
    // without validation only version 1 is considered
    if (!validate) {
      // Any other version returns an empty set before any database lookup is made.
      if(this.getVersionNumber().hashCode() != 1) {
        return new HashSet();
      }
    }
    
    Set portletConfigs = new HashSet();
    Set portletIds = null;

    // The portlet ids are looked up through the RDBMS API and then resolved one by one into
    // configs.
    RdbmsPortletConfigs configs = getRdbmsApi().getPortletConfigs();
    int itemId = getDbDirectoryItem().directoryId;
    
    // a folder
    if(getDbDirectoryItem().itemType == DbDirectoryItem.Types.FOLDER) {
      // For a folder, the lookup uses only the folder's own id, including portlets inherited from
      // its ancestors.
      portletIds = configs.selectPortletIdsByFolderIdInherited(itemId);
    }
    else {  
        // For any other item, the lookup uses both the containing folder id and the item id, and
        // passes the validate flag to the query.
        int folderId = getDbDirectoryItem().folderId;
        portletIds = configs.selectPortletIdsByItemIdAndFolderIdInherited(folderId, itemId, validate);
    }     
    
    for(Iterator iter = portletIds.iterator(); iter.hasNext();) {
      int id = ((Integer)iter.next()).intValue();
      // Each portlet id is resolved to its stored config and wrapped as a persistent
      // RdbiPortletConfig.
      portletConfigs.add(new RdbiPortletConfig(getOwner(), true, configs.selectPortletConfigByPortletId(id)));
    }
    
    // without validation the result is only used if there is exactly one portlet
    return !validate && portletConfigs.size() != 1 ? new HashSet() : portletConfigs;
  }
  
  /**
   * Unlike getAssociatedPortlets, this looks only at portlets attached to this object's own id and
   * item type, with no inheritance.
   */
  public Collection getDirectAssociatedPortlets() throws DataException {
    Set portletConfigs = new HashSet();

    RdbmsPortletConfigs configs = getRdbmsApi().getPortletConfigs();
    Set portletIds = configs.selectPortletIdsByObjectId(getDbDirectoryId(), getDbDirectoryItem().itemType);

    Iterator iter = portletIds.iterator();
    while(iter.hasNext()) {
      int id = ((Integer)iter.next()).intValue();
      portletConfigs.add(new RdbiPortletConfig(getOwner(), true, configs.selectPortletConfigByPortletId(id)));
    }
    
    return portletConfigs;
  }

	/**
	 * Builds the document in a fixed order: the root object element with name, type and uuid, an
	 * empty references element, then directoryItem with metaItem, folder, three operations, owner,
	 * scalar values and attribute names, and finally the subclass data. The helper methods fill
	 * the references element as they meet other objects.
	 */
	public Document exportDocument() throws DataException {
    // ensure we're fully loaded
    load();
    // The row is read after the full load, so the exported values include the loaded data.
    DbDirectoryItem dbItem = getDbDirectoryItem();

    // create the export document & its root object element
    Document document = new DocumentFactory().createDocument();
    Element eObject = document.addElement("object");
    addExportAttribute(eObject, "name", getName());
    addExportAttribute(eObject, "type", dbItem.getTypeName());
    // getUUID may assign a uuid to a new object, so exporting an unsaved object fixes its uuid.
    addExportAttribute(eObject, "uuid", getUUID());
    // create export references element, we'll fill it in as we go
    eObject.addElement("references");
        
    // export item data
    Element eItem = eObject.addElement("directoryItem");
    {
      // export item information
      eItem.addElement("metaItem");

      // The folder element is always written; its attributes and a required reference are added
      // only when there is a container.
      Element eItemFolder = eItem.addElement("folder");
      Folder folder = getContainer();
      if (folder != null) {
        addExportAttribute(eItemFolder, "name", folder.getName());
        addExportAttribute(eItemFolder, "uuid", folder.getUUID());
        
        addExportReference(document, folder, true);
      }
        
      // Each operation becomes an element holding a date and a user. An unknown date gives an
      // empty date element, and a missing user gives a user element with no attributes.
      addExportOperation(eItem, "created", getCreatedDate(), getCreatedUser());
      addExportOperation(eItem, "modified", getModifiedDate(), getModifiedUser());
      addExportOperation(eItem, "published", getPublishedDate(), getPublishedUser());

      // Unlike the folder, the owner is added as a non-required reference.
      Element eOwner = eItem.addElement("owner");
      AccountUser owner = getOwnerUser();
      if (owner != null) {
        addExportAttribute(eOwner, "name", owner.getName());
        addExportAttribute(eOwner, "uuid", owner.getUUID());
        
        addExportReference(document, owner);
      }
    
      // Numbers are written as decimal text; a null targeting value gives an empty element.
      addExportElement(eItem, "revision", String.valueOf(dbItem.revision));
      addExportElement(eItem, "version", String.valueOf(dbItem.version));
      addExportElement(eItem, "size", String.valueOf(dbItem.size));
      addExportElement(eItem, "targeting", dbItem.targeting);
      addExportElement(eItem, "expired", String.valueOf(dbItem.expired));

      // Each set attribute flag becomes an empty child element named after it; the Importer reads
      // those names back with importElementNames.
      Element eItemAttrs = eItem.addElement("attributes");
      Iterator i = dbItem.getAttributeNames().iterator();
      while (i.hasNext()) {
        eItemAttrs.addElement((String)i.next());
      }
    }
    
    // export the other dependencies
    final List exported = new ArrayList();
    // Installs the per-thread list so that writeReplace records every directory object serialized
    // while the subclass exports its data.
    serialized.set(exported);
    try {
      getData().exportData(document);
      Iterator i = exported.iterator();
      while (i.hasNext()) {
        // Each recorded object is added as a non-required reference; the uuid check in
        // addExportReference skips any object already listed.
        RdbiDirectoryObject.addExportReference(document, i.next());
      }
    }
    finally {
      // Runs even when the export fails, so later serialization on this thread records nothing.
      serialized.set(null);
    }
    
    return document;
	}

	/**
	 * The date is formatted with formatExportDate; the user element is always present, but gets
	 * attributes and a reference only for a non-null user. The reference goes into the document
	 * that owns eItem.
	 */
	private static void addExportOperation(final Element eItem, final String operation, final Date date, final AccountUser user) throws DataException {   
	  Element eOperation = eItem.addElement(operation);

	  // add the date of this operation
	  addExportElement(eOperation, "date", date == null ? null : formatExportDate(date));
	  
	  // add the user performing this operation
	  Element eUser = eOperation.addElement("user");
	  if (user != null) {
	    addExportAttribute(eUser, "name", user.getName());
	    addExportAttribute(eUser, "uuid", user.getUUID());
	    
	    addExportReference(eItem.getDocument(), user);
	  }
	}
	
	/**
	 * Expects the structure written by exportDocument, in particular the directoryItem element;
	 * the metaItem element is created if it is absent, and the meta item is listed as a required
	 * reference.
	 */
	protected static void addExportMetaItem(final Document document, final RdbiDirectoryObject metaItem) throws DataException {
	  // add meta item info
	  Element eItem = document.getRootElement().element("directoryItem");
	  Element eMetaItem = eItem.element("metaItem");
	  if (eMetaItem == null) {
	    eMetaItem = eItem.addElement("metaItem");
	  }

	  addExportAttribute(eMetaItem, "name", metaItem.getName());
	  addExportAttribute(eMetaItem, "uuid", metaItem.getUUID());

	  // required meta item has to exist
	  addExportReference(document, metaItem, true);
	}
	
	public static void addExportReference(final Document document, final Object object) throws DataException {
	  // References added through this overload are not marked required.
	  addExportReference(document, object, false);
	}
	
	public static void addExportReference(final Document document, final Object object, boolean required) throws DataException {
	  // The object must be an RdbiDirectoryObject, or the cast throws ClassCastException.
	  RdbiDirectoryObject directoryObject = (RdbiDirectoryObject)object;
	  
	  // get references element of the root object
	  Element eObject = document.getRootElement();
	  Element eReferences = eObject.element("references");
	  
	  // check to see if we have added this reference yet?
	  String uuid = directoryObject.getUUID();
	  boolean found = false;
	  // A linear scan of the existing references finds an entry with the same uuid; a null uuid
	  // never matches, so such an object is added again on each call.
	  for (Iterator r = eReferences.elements("reference").iterator(); r.hasNext();) {
	    final Element eRef = (Element)r.next();
	    if (uuid != null && uuid.equals(eRef.attributeValue("uuid"))) {
	      found = true;
	      break;
	    }
	  }
	  // The first call for a uuid fixes its entry; a later call with required true for a uuid
	  // already listed leaves the earlier entry unchanged.
	  if (!found) {
  	  // add reference for this object
  	  Element eReference = eReferences.addElement("reference");
  	  addExportAttribute(eReference, "name", directoryObject.getName());
  	  addExportAttribute(eReference, "type", directoryObject.getDbDirectoryItem().getTypeName());
  	  addExportAttribute(eReference, "uuid", uuid);
  	  if (required) {
  	    addExportAttribute(eReference, "required", "true");
  	  }
	  }
	}
  
  public static void addExportAttribute(final Element eParent, final String name, final Object text) {
    // A null value becomes an empty attribute rather than a missing one.
    eParent.addAttribute(name, text == null ? "" : text.toString());
  }

  public static void addExportElement(final Element eParent, final String name, final Object text) {
    // The child element is always added; a null value leaves it empty.
    Element eChild = eParent.addElement(name);
    if (text != null) {
      eChild.setText(text.toString());
    }
  }

  public static void addExportCDATA(final Element eParent, final String name, final Object text) {
    // The text goes into a CDATA section, so markup characters in it are kept as written.
    Element eChild = eParent.addElement(name);
    if (text != null) {
      eChild.addCDATA(text.toString());
    }
  }
  
  public static void addExportDateElement(final Element eParent, final String name, final Date date) {
    // A null date leaves an empty element rather than omitting it.
    Element eChild = eParent.addElement(name);
    if (date != null) {
      eChild.setText(formatExportDate(date));
    }
  }

  /**
   * Formats a date for export in the full en-us date and time format.
   */
  public static String formatExportDate(final Date date) {
    // The locale is fixed so the text does not depend on the default locale, and parseImportDate
    // uses the same FULL style and locale, so exported dates can be read back.
    final Locale locale = new Locale("en", "us");
    return DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, locale).format(date);
  }

  public void importDocument(@SuppressWarnings("unused") final Document document) throws DataException {
    // The base class always throws, naming the item type; subclasses that support import override
    // this method.
    int itemType = getDbDirectoryItem().itemType;
    String type = DbDirectoryItem.Types.names.getName(itemType);
    throw new UnsupportedOperationException("Document import not supported: " + type);
  }

  public static String importStringElement(final Element eParent, final String name, String value) {
    // The default is returned when the parent or the child is missing; a child that is present but
    // empty gives an empty string.
    if (eParent != null) {
      Element eChild = eParent.element(name);
      if (eChild != null) {
        value = eChild.getText();
      }
    }
    return value;
  }

  public static String importStringAttribute(final Element eParent, final String name, String value) {
    // Same rule as importStringElement, applied to an attribute of the parent.
    if (eParent != null) {
      Attribute aChild = eParent.attribute(name);
      if (aChild != null) {
        value = aChild.getText();
      }
    }
    return value;
  }

  public static boolean importBooleanElement(final Element eParent, final String name, boolean value) {
    if (eParent != null) {
      final Element eChild = eParent.element(name);
      if (eChild != null) {
        // Boolean.valueOf gives true only for "true" in any letter case; any other text, such as
        // "yes", gives false.
        value = Boolean.valueOf(eChild.getText()).booleanValue();
      }
    }
    return value;
  }

  public static int importIntElement(final Element eParent, final String name, int value) {
    if (eParent != null) {
      final Element eChild = eParent.element(name);
      if (eChild != null) {
        // Integer.parseInt throws NumberFormatException for empty or non-numeric text, so a
        // malformed element fails instead of falling back to the default.
        value = Integer.parseInt(eChild.getText());
      }
    }
    return value;
  }
  
  public static Date importDateElement(final Element eParent, final String name, Date value) {
    if (eParent != null) {
      final Element eChild = eParent.element(name);
      if (eChild != null) {
        // The default is also passed on to the parser, so text that cannot be parsed keeps it.
        value = parseImportDate(eChild.getText(), value);
      }
    }
    return value;
  }
  
  public static Date parseImportDate(final String text, final Date value) {
    try {
      final Locale locale = new Locale("en", "us");
      // Any failure, including null or text in another format, is caught and the default is
      // returned.
      return DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, locale).parse(text);
    }
    catch (@SuppressWarnings("unused") final Throwable x) {
      return value;
    }
  }
  
  public static Integer parseImportInteger(final String text, Integer value) {
    try {
      // Null or non-numeric text keeps the default; for example, "12" gives 12, while "1.5" keeps
      // the default.
      value = Integer.valueOf(text);
    }
    catch (@SuppressWarnings("unused") final Throwable x) {
      // default
    }
    return value;
  }
  
  public static Double parseImportDouble(final String text, Double value) {
    try {
      // Null or non-numeric text keeps the default; for example, "2.5" gives 2.5.
      value = Double.valueOf(text);
    }
    catch (@SuppressWarnings("unused") final Throwable x) {
      // default
    }
    return value;
  }
  
  public static Boolean parseImportBoolean(final String text, Boolean value) {
    try {
      // Null keeps the default; any other text is parsed by Boolean.valueOf, which gives false for
      // anything but "true" in any letter case.
      if (text != null) {
        value = Boolean.valueOf(text);
      }
    }
    catch (@SuppressWarnings("unused") final Throwable x) {
      // default
    }
    return value;
  }
  
  public static List importListElement(final Element eParent, final String name, List value) {
    if (eParent != null) {
      final Element eChild = eParent.element(name);
      if (eChild != null) {
        // When the element exists, the default is replaced by a new list of the children's texts
        // in document order; otherwise the same default list object is returned.
        value = new ArrayList();
        final Iterator i = eChild.elementIterator();
        while (i.hasNext()) {
          value.add(((Element)i.next()).getText());
        }
        return value;
      }
    }
    return value;
  }

  public static List importElementNames(final Element eParent, final String name, List value) {
    if (eParent != null) {
      final Element eChild = eParent.element(name);
      if (eChild != null) {
        value = new ArrayList();
        final Iterator i = eChild.elementIterator();
        while (i.hasNext()) {
          // Collects child element names rather than their texts, which matches how exportDocument
          // writes attribute flags.
          value.add(((Element)i.next()).getName());
        }
        return value;
      }
    }
    return value;
  }

  public int importObjectElement(final Element eParent, final String name, int value, final int type, final boolean guarded) throws DataException {
    if (eParent != null) {
      final Element eChild = eParent.element(name);
      // A missing child passes null on to the element overload, where the uuid lookup finds
      // nothing and the value is kept.
      value = importObjectElement(eChild, value, type, guarded);
    }
    return value;
  }

  public int importObjectElement(final Document document, final String xpath, int value, final int type, final boolean guarded) throws DataException {
    // The XPath selects the first matching node, which must be an element, or the cast throws.
    final Element eChild = (Element)document.selectSingleNode(xpath);
    value = importObjectElement(eChild, value, type, guarded);
    return value;
  }
  
  public int importObjectElement(final Element eObject, final int value, final int type, final boolean guarded) throws DataException {
    // Lookups go through this object's site representation.
    return importObjectElement(getSiteRep(), eObject, value, type, guarded);
  }
  
  public static int importObjectElement(final Site site, final Element eObject, int value, final int type, final boolean guarded) throws DataException {
    // Without a uuid attribute, or without the element, the default value is kept. A type of ANY
    // accepts any item type. A found object of the wrong type always throws, even when guarded. A
    // missing object gives -1 when guarded and throws otherwise.
    String uuid = importStringAttribute(eObject, "uuid", null);
    if (uuid != null) {
      try {
        // The uuid is resolved across the whole site, and the result must be an
        // RdbiDirectoryObject.
        RdbiDirectoryObject object = (RdbiDirectoryObject)site.getUniqueObject(uuid);
        DbDirectoryItem dbItem = object.getDbDirectoryItem();
        // type ANY accepts any item type
        if (type == DbDirectoryItem.Types.ANY || dbItem.itemType == type) {
          // For example, with type FOLDER and a folder found with directory id 42, the result is
          // 42.
          value = dbItem.directoryId;
        }
        else {
          throw new IllegalArgumentException("Invalid object type: " + uuid);
        }
      }
      catch (DataNotFoundException e) {
        if (!guarded) {
          // Without the guard, the lookup failure is rethrown with the element's name, type and
          // uuid in its message.
          throw dependencyNotFoundException(eObject, type, e);
        }
        value = -1;
      }
    }

    return value;
  }


  protected int importAccountElement(final Element eParent, final String name, int value, final int type, final boolean guarded) throws DataException {
    if (eParent != null) {
      final Element eChild = eParent.element(name);
      value = importAccountElement(eChild, value, type, guarded);
    }
    return value;
  }

  /**
   * A uuid is first looked up as a directory object and then as a portal account; when unguarded,
   * the exception from the first lookup becomes the cause.
   */
  protected int importAccountElement(final Element eAccount, int value, final int type, final boolean guarded) throws DataException {
    String uuid = importStringAttribute(eAccount, "uuid", null);
    if (uuid != null) {
      RdbiDirectoryObject object;
      try {
        object = (RdbiDirectoryObject)getSiteRep().getUniqueObject(uuid);
      }
      catch (DataNotFoundException e) {
        try {
          // A portal account found here must be an RdbiAccountObject, or the cast throws.
          object = (RdbiAccountObject)getSiteRep().getAccountToolbox().getPortalAccount(uuid);
        }
        catch (DataNotFoundException x) {
          if (!guarded) {
            throw dependencyNotFoundException(eAccount, type, e);
          }
          object = null;
        }
      }
      if (object == null) {
        // Reached only by a guarded miss, which stores -1.
        value = -1;
      }
      else {
        DbDirectoryItem dbItem = object.getDbDirectoryItem();
        // only users and groups are accounts
        if ((type == DbDirectoryItem.Types.ANY || dbItem.itemType == type) && (dbItem.itemType == DbDirectoryItem.Types.ACCOUNT_USER || (dbItem.itemType == DbDirectoryItem.Types.ACCOUNT_GROUP))) {
          value = dbItem.directoryId;
        }
        else {
          throw new IllegalArgumentException("Invalid object type: " + uuid);
        }
      }
    }

    return value;
  }

  protected DataNotFoundException dependencyNotFoundException(final Document document, final String xpath, final int type, final DataNotFoundException e) {
    // The element is found by XPath and then handled like the element form.
    final Element eObject = (Element)document.selectSingleNode(xpath);
    return dependencyNotFoundException(eObject, type, e);
  }
  
  protected static DataNotFoundException dependencyNotFoundException(final Element eObject, final int type, final DataNotFoundException e) {
    // Without an element there is nothing to describe, so the original exception is returned
    // unchanged.
    if (eObject == null) {
      return e;
    }

    // The message gets name, type and uuid parts only when they are known. For example, an element
    // with name News and uuid u1 and type ANY gives: Import object dependency not found:
    // name="News" uuid="u1".
    String message = "Import object dependency not found:";
    String name = eObject.attributeValue("name");
    if (name != null && name.length() > 0) {
      message += " name=\"" + name + "\"";
    }
    if (type != DbDirectoryItem.Types.ANY) {
      message += " type=\"" + DbDirectoryItem.Types.names.getName(type) + "\"";
    }
    String uuid = eObject.attributeValue("uuid");
    if (uuid != null && uuid.length() > 0) {
      message += " uuid=\"" + uuid + "\"";
    }
    // When no part was added, the trailing colon is removed, leaving just the bare sentence.
    if (message.charAt(message.length() - 1) == ':') {
      message = message.substring(0, message.length() - 1);
    }

    // The result is a uuid-not-found exception that keeps the lookup failure as its cause.
    return (DataNotFoundException) new DataItemUuidNotFoundException(message, uuid).setCause(e);
  }

  /**
   * Returns a string use for debugging assertions
   * @return the debugging string
   */
  public String debugString(@SuppressWarnings("unused") final String arg0) {
    // The argument is ignored, and the superclass's toString is used instead of this class's
    // override.
    return super.toString();
  }

  /**
   * Erase this object from the directory but don't delete it.
   */
  public void dbErase() throws DataException {
    // Clears the name and sets the folder id to -1 so the object appears in no folder, and drops
    // the cached data; nothing is written to the database here.
    getDbDirectoryItem().itemName = "";
    getDbDirectoryItem().folderId = -1;
    data = null;
  }

  public void dbRestore() throws DataException {
    // The base class always throws; only subclasses with version control provide a restore.
    throw new ContentRuntimeException("Subclasses implementing version control must implement this method.");
  }

  public boolean dbExists() throws DataException {
    try {
      // Existence is tested by selecting the row; a not-found result gives false, and any other
      // DataException propagates.
      getRdbmsApi().getDirectory().select(getDbDirectoryId());
      return true;
    }
    catch (final DataNotFoundException x) {
      return false;
    }
  }

  /**
   * Save this object to the directory.
   */
  public Object save() throws DataException {
    // Taken before super.save, so the deferred ACL below is written only when this call saved a
    // new object.
    final boolean isNew = !isPersistent();
    
    // Permission is checked before any row field is changed.
    checkEditPermission();
    
    final DbDirectoryItem dirItem = getDbDirectoryItem();

    assignUUID(dirItem);

    // The data is packed into the row for the save; dataSize is its entry count, or 0 when there
    // is no data.
    dirItem.data = getData().getDbData();
    dirItem.dataSize = (dirItem.data == null ? 0 : dirItem.data.size());
    dirItem.size = computeSize();
    // 0 means no owner has been set yet, so the current user becomes the owner; -1 means
    // explicitly no owner and is kept.
    if (dirItem.ownerUserId == 0) {
      dirItem.ownerUserId = ((RdbiSiteRep)getSite()).getCurrentUserId();
    }
        
    // save the data
    final Object result = super.save();

    // After saving, the row data and the cached data are dropped, so the next getData builds a
    // fresh instance, and the version object is cleared because version info may have changed.
    dirItem.data = null;
    data = null;
    versionTools.clearVersionObject();
    
    //save deferred acl
    if (isNew && cacheAccountAcl != null && cachePortalMap != null) {
      // update security map
      RdbmsSecurities securities = getRdbmsApi().getSecurities();
      // The deferred maps are written under this object's id and then cleared, so a later save
      // does not write them again.
      securities.setACL(getId(), cacheAccountAcl);
      securities.setPortalSecurityMap(getId(), cachePortalMap);
      cacheAccountAcl = null;
      cachePortalMap = null;
    }
    return result;
  }
  
  
  /**
   * Loads this object partially or fully.
   *
   * @param partial flag indicates if this should be loaded partially or fully
   */
  public void load(final boolean partial) throws DataException {
    // A partial load only makes sure the directory item is present, while a full load also loads
    // the data.
    super.load(partial);
    if (partial) {
      getDbDirectoryItem();
    }
    else {
      getData().load();
    }
  }

  /**
   * Only the data is copied from the archived version; name, folder and other row fields stay as
   * they are, and the caller must still save.
   */
  public void revert(final ArchivedVersion archivedVersion) throws DataException {
    checkModifyOk();

    // The archived version's content must be an RdbiDirectoryObject.
    final RdbiDirectoryObject archivedContent = (RdbiDirectoryObject)archivedVersion.getContent();

    // load the content
    archivedContent.load();

    // copy the data
    getData().copy(archivedContent.getData());
    markModified();
  }

  public void edit() throws DataException {
    // Starting an edit also drops the version object, so it is rebuilt from current state.
    super.edit();

    // clear cached objects in case the data has changed
    data = null;
    versionTools.clearVersionObject();
  }

  public void cancel() throws DataException {
    // Unlike edit and refresh, cancel keeps the cached version object.
    super.cancel();

    // clear cached objects in case the data has changed
    data = null;
  }

  public void refresh() throws DataException {
    // Drops both caches, so values are reread after the superclass refresh.
    super.refresh();

    // clear cached objects in case the data has changed
    data = null;
    versionTools.clearVersionObject();
  }

  /**
   * Deletes this object from the directory and, if publishable, from the search index.
   */
  public void delete() throws DataException {
    // The uuid is read first so it is at hand for removing the index entry once super.delete has
    // run.
    final String uuid = getUUID();
    super.delete();
    // Only publishable objects are removed from the search index.
    if (this instanceof Publishable) {
      SearchHelper.removeItemFromIndex(uuid);
    }
    versionTools.clearVersionObject();
  }

  public void lockAcquired(final EditLocks.Manager lockManager, final DbEditLockType lockType) throws DataException {
    super.lockAcquired(lockManager, lockType);

    // Delete locks do not take the parent folder's lock.
    if (lockType != EditLocks.Lockable.DELETE_LOCK) {
      // also lock the parent folder unless it is the root
      final RdbiFolder folder = (RdbiFolder)getContainer();
      if (folder != null && !folder.isRoot()) {
        lockManager.acquire(EditLocks.Lockable.REFERENCE_LOCK, folder);
      }
    }
  }

  /**
   * Checks if this directory object is ok to edit.
   */
  public void checkEditOk() throws DataException {
    // Runs the superclass check, then edit permission, then the version tools check, which refuses
    // archived versions.
    super.checkEditOk();

    // check permission
    checkEditPermission();
    versionTools.checkEditOk();
  }


  /**
   * Checks if this directory object is ok to save.
   */
  public void checkSaveOk() throws DataException {
    super.checkSaveOk();
    
    final DbDirectoryItem dirItem = getDbDirectoryItem();
    
    // A null item, a null name, or a name of only whitespace such as "  " is rejected.
    if ((null == dirItem) || (null == dirItem.itemName) || dirItem.itemName.trim().equals("")){
      throw new DataMissingItemNameException("RdbiDirectoryObject.checkSaveOk() - Object has an empty name.", dirItem);    
    }

    // check that the container exists and has not been deleted; only directory id 3 may have none
    final Folder container = getContainer();
    // Only the system folder id may have no container; any other object without one fails.
    if (container == null) {
      if (dirItem.directoryId != RdbmsApi.SystemIds.SYSTEM_FOLDER) {
        throw new DataMissingContainerException("RdbiDirectoryObject.checkSaveOk() - Object has no container.", dirItem.itemName);
      }
    }
    else if (container.isDeleted()) {
      // A container that has been deleted also blocks the save.
      throw new DataContainerDeletedException("RdbiDirectoryObject.checkSaveOk() - Container has been deleted.", dirItem.itemName);
    }
    // check permission
    checkEditPermission();
  }


  /**
   * Checks if this directory object is ok to delete.
   */
  public void checkDeleteOk() throws DataException {
    // Runs the superclass check, then edit permission, then the version tools check, which refuses
    // archived versions.
    super.checkDeleteOk();

    // check permission
    checkEditPermission();
    versionTools.checkDeleteOk();
  }


  //
  // implementation of Target
  //

  public String getTarget() throws DataException {
    // The targeting string is also carried over by copyDirectoryObject and written by export.
    return getDbDirectoryItem().targeting;
  }

  public void setTarget(final String target) throws DataException {
    checkModifyOk();

    // Follows the usual setter pattern: modify check, field change, then markModified.
    getDbDirectoryItem().targeting = target;

    markModified();
  }

  //
  // implementation of Publishable
  //
  
  public void published(final URL location, final URL transferLocation) {
    // Every failure is logged and never thrown. The database update and the version event sit in
    // separate try blocks, so a failure in one does not stop the other.
    try {
      final DbDirectoryItem dbDirectoryItem = getDbDirectoryItem();

      // copy version info from the content item if there is any
      try {
        // The content version fields are copied into the in-memory row so that the event inserted
        // below records them.
        final RdbiVersion version = (RdbiVersion)getVersion();
        final DbDirectoryItem dbContent = version.getDbVersion().content;
        dbDirectoryItem.version=dbContent.version;
        dbDirectoryItem.itemMetaVersion=dbContent.itemMetaVersion;
      }
      catch (@SuppressWarnings("unused") final Exception x) {
        // might be a folder or content item with no versions
      }
      
      // get the current user to pass to event listeners
      DbAccountUser dbAccountUser = null;
      // Without a current user, the event gets a null account.
      final AccountUser accountUser = getSite().getCurrentUser();
      if (accountUser != null) {
        dbAccountUser = ((RdbiAccountUser)accountUser).getDbAccountUser();
      }

      try {
        // update the item in the database (0 = not expired)
        getRdbmsApi().getDirectory().updatePublishingInfo(dbDirectoryItem.directoryId,
                                                          location, transferLocation,
                                                          0);
      }
      catch (final Throwable e) {
        // A failed update is logged as a warning, and the event is still generated.
        LOG.warn(e.getMessage(), e);
      }

      try {
        // generate an event in the versions table
        generatePublishVersionEvent(dbDirectoryItem, dbAccountUser);
      }
      catch (final Throwable e) {
        LOG.warn(e.getMessage(), e);
      }
    }
    catch( final Throwable e) {
      // The outer handler catches failures such as reading the row and logs them as errors.
      LOG.error(e.getMessage(), e);
    }
  }

  private void generatePublishVersionEvent(final DbDirectoryItem dbDirectoryItem, final DbAccountUser dbAccountUser) throws DataException {
    // Events are recorded only when the current version tools enable versioning.
    if (!isVersioningEnabled()) {
      return;
    }
    RdbiPublishedEvent.insert(getRdbmsApi(), dbDirectoryItem, dbAccountUser);
  }

  /**
   * Follows the same sequence as published, but clears the locations and stores status 1 or 2.
   */
  public void expired(final boolean wasPublished) {
    try {
    final DbDirectoryItem dbDirectoryItem = getDbDirectoryItem();

    // copy version info from the content item if there is any
    try {
      // The content version fields are copied into the in-memory row for the expire event.
      final RdbiVersion version = (RdbiVersion)getVersion();
      final DbDirectoryItem dbContent = version.getDbVersion().content;
      dbDirectoryItem.version=dbContent.version;
      dbDirectoryItem.itemMetaVersion=dbContent.itemMetaVersion;
    }
    catch (@SuppressWarnings("unused") final Exception x) {
      // might be a folder or content item with no versions
    }
    
    // get the current user to pass to event listeners
    DbAccountUser dbAccountUser = null;
    final AccountUser accountUser = getSite().getCurrentUser();
    if (accountUser != null) {
      dbAccountUser = ((RdbiAccountUser)accountUser).getDbAccountUser();
    }

    try {
      // update the item in the database (1 = expired after publishing, 2 = expired unpublished)
      getRdbmsApi().getDirectory().updatePublishingInfo(dbDirectoryItem.directoryId,
                                                        null, null,
                                                        wasPublished ? 1 : 2);
    }
    catch (final Throwable e) {
      // A failed update is logged as a warning, and the event is still generated.
      LOG.warn(e.getMessage(), e);
    }

    try {
      // generate an event in the versions table
      generateExpireVersionEvent(dbDirectoryItem, dbAccountUser);
    }
    catch (final Throwable e) {
      LOG.warn(e.getMessage(), e);
    }
    }
    catch( final Throwable e) {
      LOG.error(e.getMessage(), e);
    }
  }

  private void generateExpireVersionEvent(final DbDirectoryItem dbDirectoryItem, final DbAccountUser dbAccountUser) throws DataException {
    // No expire event is written when versioning is disabled.
    if (!isVersioningEnabled()) {
      return;
    }
    RdbiExpiredEvent.insert(getRdbmsApi(), dbDirectoryItem, dbAccountUser);
  }

  /**
   * Follows the same sequence as published, storing the new locations and status 0.
   */
  public void unexpired(final URL location, final URL transferLocation) {
    try {
    final DbDirectoryItem dbDirectoryItem = getDbDirectoryItem();

      // copy version info from the content item if there is any
      try {
        // The content version fields are copied into the in-memory row for the unexpire event.
        final RdbiVersion version = (RdbiVersion)getVersion();
        final DbDirectoryItem dbContent = version.getDbVersion().content;
        dbDirectoryItem.version=dbContent.version;
        dbDirectoryItem.itemMetaVersion=dbContent.itemMetaVersion;
      }
      catch (@SuppressWarnings("unused") final Exception x) {
        // might be a folder or content item with no versions
      }

      // get the current user to pass to event listeners
      DbAccountUser dbAccountUser = null;
    final AccountUser accountUser = getSite().getCurrentUser();
    if (accountUser != null) {
      dbAccountUser = ((RdbiAccountUser)accountUser).getDbAccountUser();
    }

    try {
      // update the item in the database (0 = not expired)
      getRdbmsApi().getDirectory().updatePublishingInfo(dbDirectoryItem.directoryId,
                                                        location, transferLocation,
                                                        0);
    }
    catch (final Throwable e) {
      // A failed update is logged as a warning, and the event is still generated.
      LOG.warn(e.getMessage(), e);
    }

      try {
        // generate an event in the versions table
        generateUnexpireVersionEvent(dbDirectoryItem, dbAccountUser);
      }
      catch (final Throwable e) {
        LOG.warn(e.getMessage(), e);
      }
    }
    catch( final Throwable e) {
      LOG.error(e.getMessage(), e);
    }
  }

  private void generateUnexpireVersionEvent(final DbDirectoryItem dbDirectoryItem, final DbAccountUser dbAccountUser) throws DataException {
    // No unexpire event is written when versioning is disabled.
    if (!isVersioningEnabled()) {
      return;
    }
    RdbiUnexpiredEvent.insert(getRdbmsApi(), dbDirectoryItem, dbAccountUser);
  }
  
  /**
   * Returns the date this object was last published.
   */
  public Date getPublishedDate() throws DataException {
    // Read directly from the row; export writes it together with the publishing user.
    return getDbDirectoryItem().publishedDate;
  }

  /**
   * Returns the URL this object was last published to, or null.
   */
  public URL getLastPublishedUrl() throws DataException {
    try {
      final String url = getDbDirectoryItem().publishedUrl;
      // A null stored URL gives null; a malformed one is logged as a warning and also gives null.
      return url == null ? null : new URL(url);
    }
    catch (MalformedURLException e) {
      LOG.warn("Unexpected Error: ", e);
    }
    return null;
  }

  /**
   * Returns the transfer URL this object was last published to, or null.
   */
  public URL getLastPublishedTransferUrl() throws DataException  {
    try {
      // Unlike getLastPublishedUrl, a malformed value gives null without any logging.
      return new URL(getDbDirectoryItem().publishedTransferUrl);
    }
    catch (MalformedURLException e) {
      return null;
    }
  }
  
  /**
   * Returns the user who last published this object, or null.
   */
  public AccountUser getPublishedUser() throws DataException {
    final int id = getDbDirectoryItem().publishedUserId;
    // -1 means nobody has published the object; an account that cannot be found also gives null.
    if (id == -1) {
      return null;
    }
    try {
      return RdbiAccountUser.get(getOwner(), id);
    }
    catch (final DataNotFoundException x) {
      return null;
    }
  }
  
  /**
   * Returns the direct dependencies of this object.
   */
  public Set getDependencies() throws DataException {
    // The base class has no dependencies and returns a new empty set on each call.
    return new HashSet();
  }
  
  /**
   * Returns the portlet config of this content item, or null if there is no valid one.
   */
  public PortletConfig getPortletConfig() throws DataException {
    final RdbmsApi api = getRdbmsApi();
    PortletConfig pc = null;

    try {
      // The config is looked up by this object's id as a content item.
      final DbPortletConfig dbPortletConfig = api.getPortletConfigs().selectPortletConfigByContentItemId(getDbDirectoryId());
      final RdbmsPortal portal = api.getPortal();
      // A config whose portlet id the portal does not accept is ignored, so null is returned.
      if (portal.isValidPortletId(dbPortletConfig.portletId)) {
        pc = new RdbiPortletConfig(getOwner(), true, dbPortletConfig);
      }
    }
    catch (@SuppressWarnings("unused") final DataNotFoundException e) {
      // no portlet
    }
    return pc;
  }

  /**
   * Gets the <code>Publisher</code> for this object.
   */
  public Publisher getPublisher() {
    try {
      // The publisher is looked up on every call, and a missing configuration becomes a runtime
      // exception.
      return (Publisher)ImplementationManager.getImplementationFor(Publisher.class);
    }
    catch (final ImplementationManager.NotConfiguredException e) {
      throw new ContentRuntimeException("MissingPublisher", e);
    }
  }

  /**
   * Return the preview URL of this object.
   * @return the preview URL for this Object
   */
  public URL getPreviewUrl() {
    // These publishing methods cast this object to Publishable, so they work only in subclasses
    // that implement it.
    return getPublisher().getPreviewUrl((Publishable)this);
  }
  
  /**
   * Return the publishing URL of this object.
   * @return the publishing URL for this Object
   */
  public URL getPublishingUrl() {
    return getPublisher().getPublishingUrl((Publishable)this);
  }
  
  /**
   * @return the preview transfer URL for this Object
   */
  public URL getPreviewTransferUrl() {
    return getPublisher().getPreviewTransferUrl((Publishable)this);
  }
  
  /**
   * @return the publishing transfer URL for this Object
   */
  public URL getPublishingTransferUrl() {
    return getPublisher().getPublishingTransferUrl((Publishable)this);
  }
  
  /**
   * Generates a preview of this object through the publisher, logging to the system error stream.
   */
  public URL preview() throws ContentException {
    // Uses ContentSystem.err as the log stream.
    return preview(ContentSystem.err);
  }
  
  /**
   * Generates a preview of this object through the publisher.
   *
   * @param log the stream to log to
   */
  public URL preview(final PrintStream log) throws ContentException {
    return getPublisher().preview((Publishable)this, log);
  }
  
  /**
   * Publishes this object through the publisher, logging to the system error stream.
   */
  public void publish() throws ContentException {
    // Uses ContentSystem.err as the log stream.
    publish(ContentSystem.err);
  }
  
  /**
   * Publishes this object through the publisher.
   *
   * @param log the stream to log to
   */
  public void publish(final PrintStream log) throws ContentException {
    getPublisher().publish((Publishable)this, log);
  }
  
  /**
   * Expires this object through the publisher, logging to the system error stream.
   */
  public void expire() throws ContentException {
    // Uses ContentSystem.err as the log stream.
    expire(ContentSystem.err);
  }
  
  /**
   * Expires this object through the publisher.
   *
   * @param log the stream to log to
   */
  public void expire(final PrintStream log) throws ContentException {
    getPublisher().expire((Publishable)this, log);
  }
  
  /**
   * Unexpires this object through the publisher, logging to the system error stream.
   */
  public void unexpire() throws ContentException {
    // Uses ContentSystem.err as the log stream.
    unexpire(ContentSystem.err);
  }
  
  /**
   * Unexpires this object through the publisher.
   *
   * @param log the stream to log to
   */
  public void unexpire(final PrintStream log) throws ContentException {
    getPublisher().unexpire((Publishable)this, log);
  }
  
  /**
   * @return true if this is expired
   */
  public boolean isExpired() throws DataException {
    // Status 0 means not expired, 1 means expired after publishing and 2 means expired while
    // unpublished, so both 1 and 2 count as expired.
    return getDbDirectoryItem().expired != 0;
  }
  
  public boolean isExpiredPublished() throws DataException {
    // Only status 1, expired after having been published.
    return getDbDirectoryItem().expired == 1;
  }
  
  /**
   * Throws if the expiration state of this object differs from the expected one.
   */
  public void checkExpiration(final boolean shouldBeExpired) throws DataException {
    if (isExpired() != shouldBeExpired) {
      // The message key names the actual state; for example, expecting expired on an object that
      // is not expired gives the NotExpired key.
      throw new DataExpirationStatusException("RdbiDirectoryObject.checkExpiration() -- isExpired != " + shouldBeExpired, 
                                              (shouldBeExpired ? "DataExpirationStatusNotExpiredException" : "DataExpirationStatusExpiredException"),
                                              null);
    }
  }


  /**
   * Sets the portal card id of this object after it was published to the directory.
   * @param id the portal card id of this object
   */
  public void publishedToDirectory(final int id) throws DataException {
    // Failures while recording the event are only logged, but the card id update below is outside
    // the try, so its errors propagate.
    final DbDirectoryItem dbDirectoryItem = getDbDirectoryItem();

    // add a revision in the versions table
    try {
      // copy version info from the content item if there is any
      try {
        final RdbiVersion version = (RdbiVersion)getVersion();
        final DbDirectoryItem dbContent = version.getDbVersion().content;
        dbDirectoryItem.version = dbContent.version;
        dbDirectoryItem.itemMetaVersion = dbContent.itemMetaVersion;
      }
      catch (@SuppressWarnings("unused") final Exception x) {
        // might be a folder or content item with no versions
      }

      // get the current user to pass to event listeners
      DbAccountUser dbAccountUser = null;
      final AccountUser accountUser = getSite().getCurrentUser();
      if (accountUser != null) {
        dbAccountUser = ((RdbiAccountUser)accountUser).getDbAccountUser();
      }
      generatePublishedToDirectoryVersionEvent(dbDirectoryItem, dbAccountUser);
    } catch (Throwable t){
      LOG.warn(t.getMessage(), t);
    }

    dbDirectoryItem.cardId = id;
    // The whole item is passed to the update, including the version fields copied above.
    getRdbmsApi().getDirectory().update(dbDirectoryItem);
  }

  
  public int getPortalDocumentId() throws DataException {
    return getDbDirectoryItem().cardId;
  }

  private void generatePublishedToDirectoryVersionEvent(final DbDirectoryItem dbDirectoryItem, final DbAccountUser dbAccountUser) throws DataException {
    if (!isVersioningEnabled()) {
      return;
    }
    RdbiPublishedToDirectoryEvent.insert(getRdbmsApi(), dbDirectoryItem, dbAccountUser);
  }
  
  /**
   * Returns the underlying <code>DbDirectoryContent</code> for this object.
   */
  public abstract DbDirectoryContent getDbDirectoryContent() throws DataException;
  
  public DbDirectoryItem getDbDirectoryItem() throws DataException {
    // Every row field in this class is reached through the subclass's directory content.
    return getDbDirectoryContent().directoryItem;
  }
  
  public int getDbDirectoryId() throws DataException {
    return getDbDirectoryItem().directoryId;
  }
  
  protected int computeSize() throws DataException {
    // Subclasses override this; save stores the result as the item size.
    return 0;
  }
  
  public int hashCode() {
    try {
      // Based on the directory id, which matches equals; an unreadable id becomes a runtime
      // exception.
      return getId();
    }
    catch (final DataException e) {
      throw new ContentRuntimeException(e);
    }
  }

  public boolean equals(final Object o) {
    // Any RdbiDirectoryObject with the same directory id is equal, whatever its subclass.
    if (!(o instanceof RdbiDirectoryObject)) {
      return false;
    }
    RdbiDirectoryObject other = (RdbiDirectoryObject)o;
    try {
      return other.getId() == getId();
    }
    catch (final DataException e) {
      throw new ContentRuntimeException(e);
    }
  }
  
  public String toString() {
    try {
      // The row content supplies the text, and read failures become runtime exceptions.
      return getDbDirectoryContent().toString();
    }
    catch (final DataException e) {
      throw new ContentRuntimeException(e);
    }
  }

  /**
   * Checks to see if the current user has edit permission for the folder.
   * @param folder the folder to check
   * @throws DataException 
   */
  protected void checkEditPermission(Folder folder) throws DataException {
    final AccountUser user;
    // With no current user, the check is skipped entirely.
    if ((user = getSite().getCurrentUser()) == null){
      return;
    }
    
    // If we're saving a new object, then the parent folder could have changed
    if(!isPersistent()) {
      // For a persistent object, the folder argument is used; the private overload passes null, so
      // a saved object is checked on itself.
      folder = getContainer();
    }
    
    // Without a folder, the user needs access to the item itself; with a folder, the user needs
    // the item's permission role on that folder.
    boolean editOk = false;
    if (folder == null) {
      // test that user can access item
      editOk = user.hasPermission(this);
    }
    else {
      // test that user has edit rights on container which includes this object
      editOk = user.hasPermission(folder, Role.getItemPermission(this));
    }

    if (!editOk) {
      throw new DataEditPermissionDeniedException(
        "RdbiDirectoryObject.checkEditPermission() failed", user.getName(), getName());
    }
    
    // The workflow check applies only to content items and runs after the access check has passed.
    if(this instanceof RdbiContentItem) {
      // do workflow check
      getSite().getWorkflowToolbox().checkWorkflowEditPermission(user, (ContentItem)this);
    }
  }
  
  private void checkEditPermission() throws DataException {
    // Passes no folder, so a new object is checked against its container and a saved one against
    // itself.
    checkEditPermission((Folder)null);
  }
  
  /**
   * Gets a keyed attribute of this content item.
   */
  public Object getKeyedAttribute(final Object key) throws DataException {
    // Keyed attribute calls go to the lazily built data, which is built again after save or
    // refresh has dropped it.
    return getData().getKeyedAttribute(key);
  }

  /**
   * Sets a keyed attribute of this content item to the supplied value.
   */
  public Object setKeyedAttribute(final Object key, final Object value) throws DataException {
    return getData().setKeyedAttribute(key, value);
  }

  /**
   * Removes a keyed attribute of this content item.
   */
  public Object removeKeyedAttribute(final Object key) throws DataException {
    return getData().removeKeyedAttribute(key);
  }
  
  /**
   * Determins if a keyed attribute exists on this content item.
   */
  public boolean hasKeyedAttribute(final Object key) throws DataException {
    return getData().hasKeyedAttribute(key);
  }
  
  public Set getKeyedAttributesKeySet() throws DataException {
    return getData().getKeyedAttributesKeySet();
  }
  
  public Object getInheritedKeyedAttribute(final Object key) throws DataException {
    return getData().getInheritedKeyedAttribute(key);
  }
  
  public KeyedAttributes getInheritedKeyedAttributeOwner(final Object key) throws DataException {
    return getData().getInheritedKeyedAttributeOwner(key);
  }
  
  /**
   * Built on first use; save, edit, cancel, refresh and dbErase reset it, so the next call gets a
   * fresh instance.
   */
  public RdbiDirectoryData getData() {
    if (data == null) {
      data = new RdbiDirectoryData(this);
    }
    return data;
  }
  
  /**
   * Returns the ACL of this object keyed by account and portal id.
   */
  public Map getACL(final Object securityToken)
  throws DataException {
    // Accounts appear as keys, mapped to roles.
    return getACL(securityToken, false);
  }

  /**
   * Returns the ACL of this object keyed by account uuid and portal id.
   */
  public Map getUUIDACL(final Object securityToken)
  throws DataException {
    // Account uuid strings appear as keys instead of account objects.
    return getACL(securityToken, true);
  }

  private Map getACL(final Object securityToken, boolean uuidMap)
  throws DataException {

    // The security token is checked before anything is read.
    DataAccess.checkSecurityToken(securityToken);

    RdbmsSecurities securities = getRdbmsApi().getSecurities();

    // The stored map goes from account id to role id.
    Map dbAcl = securities.getACL(getId());
    
    // get    Map <PortalId, Map<Integer, Integer>>
    Map dbPortalMap = securities.getPortalSecurityMap(getId());
    
    HashMap newAcl = new HashMap();
    
    
    Iterator keys = dbAcl.keySet().iterator();
    AccountToolbox tbox = getSite().getAccountToolbox();
    // Each account id is turned into the requested key form; an account that cannot be found is
    // logged at debug level and left out.
    while(keys.hasNext()) {
      Object accountKey = null;
      try {
        Integer key = (Integer) keys.next();
        if(uuidMap) { 
          accountKey =  ((AccountToolboxRep)tbox).getAccountUUIDById(key);
        } else {
          accountKey = ((AccountToolboxRep)tbox).getAccountById(key.intValue());
        }
        // The numeric role id is turned back into a Role object.
        int roleId = ((Integer) dbAcl.get(key)).intValue();
        Role role = Role.getRoleFromId(roleId);
        newAcl.put(accountKey, role);
      } catch (DataNotFoundException e) {
        LOG.debug("Account not found " + accountKey);
      }
      
    }
    
    // so now it's   Map <PortalId, Map<Integer, Integer>>
    keys = dbPortalMap.keySet().iterator(); 
    // Portal entries are added to the same map, wrapped as PortalAccessRoleMap, so the result
    // mixes account or uuid keys with PortalId keys.
    while(keys.hasNext()) {
      PortalId id = (PortalId) keys.next();
      PortalAccessRoleMap pa = new PortalAccessRoleMap(id);
      pa.setAccessRoleMap((Map)dbPortalMap.get(id));
      newAcl.put(id, pa);
    }
    
    return newAcl;
    
  }

  /**
   * Returns the effective ACL of this object.
   */
  public Map getEffectiveACL()
  throws DataException {

    // The effective ACL is computed by ContentSecurityManager from this object.
    return ContentSecurityManager.getEffectiveACL(this);
  }

  /**
   * Returns the inherited ACL of this object.
   */
  public Map getInheritedACL()
  throws DataException {

    // The inherited ACL is computed by ContentSecurityManager from this object.
    return ContentSecurityManager.getInheritedACL(this);
  }


  /**
   * Sets the ACL of this object; for a new object it is stored when the object is first saved.
   */
  public void setACL(final Object securityToken, Map acl)
  throws DataException, ContentSecurityException {

    // The security token and the modify check are tested before anything changes.
    DataAccess.checkSecurityToken(securityToken);
    checkModifyOk();

    HashMap accountAcl;
    HashMap portalMap;
    
    if (acl != null) {
      accountAcl = new HashMap();
      portalMap =   new HashMap();
      Iterator keys = acl.keySet().iterator();
      while (keys.hasNext()) {
        Object key = keys.next();
        // Account keys become an account id mapped to a role id, PortalId keys keep their access
        // role map, and any other key type is ignored.
        if (key instanceof Account) {
          final Account account = (Account)key;
          Role role = (Role) acl.get(account);
          accountAcl.put(new Integer(account.getId()), new Integer(role.getId()));
        } else if (key instanceof PortalId) {
          PortalAccessRoleMap parm = (PortalAccessRoleMap)acl.get(key);
          portalMap.put(key, parm.getAccessRoleMap());
        }
      }
    }
    else {
      // A null ACL becomes two empty maps, which for a persistent object clears its stored ACL.
      accountAcl = new HashMap();
      portalMap =  new HashMap();
    }
    
    // update security map
    if (isPersistent()) {
      RdbmsSecurities securities = getRdbmsApi().getSecurities();
      securities.setACL(getId(), accountAcl);
      securities.setPortalSecurityMap(getId(), portalMap);
    }
    else {
      cacheAccountAcl = accountAcl;
      cachePortalMap = portalMap;
    }
  }

//versioning related classes
  public abstract class DirectoryVersionTools implements Versioning, VersionTools {
    /**
     * Inner tools reach the site through the owning object.
     */
    public Site getSite() {
      return RdbiDirectoryObject.this.getSite();
    }

    public boolean isVersioningEnabled() throws DataException {
      // Versioning is on by default; the disabled and null variants return false.
      return true;
    }

    // the current version object
    private RdbiVersion version = null;

    /**
     * The version object is built on first request, and clearVersionObject resets it.
     */
    public Version getVersion() throws DataException {
      // get the version if needed
      if (version == null)  {
        // Active tools build an active version and any other tools build an archived one, both
        // from getVersionContent.
        if (this instanceof ActiveVersionTools) {
          version = new RdbiActiveVersion(getSiteRep(), getVersionContent(), RdbiDirectoryObject.this);
        }
        else {
          version = new RdbiArchivedVersion(getSiteRep(), getVersionContent(), RdbiDirectoryObject.this);
        }
      }
      return version;
    }

    public ActiveVersionTools getActiveVersionTools() throws DataException {
      // Returns itself only when these tools are active, else null.
      if (this instanceof ActiveVersionTools) {
        return (ActiveVersionTools)this;
      }
      return null;
    }

    public ArchivedVersionTools getArchivedVersionTools() throws DataException {
      // Returns itself only when these tools are archived, else null.
      if (this instanceof ArchivedVersionTools) {
        return (ArchivedVersionTools)this;
      }
      return null;
    }
    
    public abstract RdbiVersionContent getVersionContent() throws DataException;
    public abstract DbDirectoryItem.Data selectDirectoryData() throws DataException;

    /**
     * When the requested version is the current one, this object is used so that applied revisions
     * are included; otherwise the content for that version is loaded.
     */
    public ArchivedVersionTools getArchivedTools(final ArchivedVersion archivedVersion) throws DataException {
      RdbiDirectoryObject content;
      if (getVersion().equals(archivedVersion)) {
        // use the current object that might have revisions applied
        content = RdbiDirectoryObject.this;
      }
      else {
        // use the archived content
        final RdbiVersion version = (RdbiVersion)archivedVersion;
        content = getVersionContent().getContent(version);
      }
      // Gives null when the resolved content's tools are not archived tools.
      return content.versionTools.getArchivedVersionTools();
    }

    public void checkEditOk() throws DataException {
      // Archived versions cannot be edited.
      if (this instanceof ArchivedVersionTools) {
        throw new DataEditArchivedVersionException(RdbiDirectoryObject.this);
      }
    }

    public void checkDeleteOk() throws DataException {
      // Archived versions cannot be deleted.
      if (this instanceof ArchivedVersionTools) {
        throw new DataDeleteArchivedVersionException(RdbiDirectoryObject.this);
      }
    }

    public void clearVersionObject() {
      version = null;
    }
  }

  /**
   * Tools for the live version; checkout and archive write to the store and then clear the cached
   * version object so it reflects the change.
   */
  public abstract class DirectoryActiveTools extends DirectoryVersionTools implements ActiveVersionTools {
    public EditableTools getEditableTools() throws DataException {
      return RdbiDirectoryObject.this.getEditableTools();
    }

    public void setCheckout(final AccountUser user, final boolean exclusive) throws DataException {
      // set checkout info in the database (1 = exclusive, 2 = non-exclusive)
      int contentId = getDbDirectoryId();
      // For example, an exclusive checkout by user id 57 stores state 1 with user 57, and a
      // non-exclusive checkout without a user stores state 2 with -1.
      int state = (exclusive ? 1 : 2);
      int userId = -1;
      if (user != null) {
        userId = ((RdbiAccountUser)user).getDbDirectoryId();
      }
      getRdbmsApi().getActiveVersions().updateCheckout(contentId, state, userId);
      clearVersionObject();
    }

    public void clearCheckout() throws DataException {
      // clear checkout info in the database (0 = not checked out)
      int contentId = getDbDirectoryId();
      int state = 0;
      int userId = -1;
      // Stores state 0 with user -1, then drops the cached version.
      getRdbmsApi().getActiveVersions().updateCheckout(contentId, state, userId);
      clearVersionObject();
    }

    public void archiveVersion(final AccountUser user, final String comments) throws DataException {
      // archive the version in the database
     int userId = -1;
      // A null user is passed on as -1.
      if (user != null) {
        userId = ((RdbiAccountUser)user).getDbDirectoryId();
      }
      archiveVersion(userId, comments);
      clearVersionObject();
    }
    
    /**
     * Subclasses perform the actual archiving using the user id given here.
     */
    protected abstract void archiveVersion(final int userId, final String comments) throws DataException;

    public DbDirectoryItem.Data selectDirectoryData() throws DataException {
      // Reads the current directory data for this id.
      return getRdbmsApi().getDirectory().selectDirectoryData(getDbDirectoryId());
    }
  }

  /**
   * Tools for an archived version; they refuse edits and deletes and can lead back to the active
   * version.
   */
  public abstract class DirectoryArchivedTools extends DirectoryVersionTools implements ArchivedVersionTools {
    public ActiveVersionTools getActiveTools() throws DataException {
      // get the active version this is based upon if there is one
      final Version thisVersion = getVersion();
      try {
        final ActiveVersion activeVersion = thisVersion.getActiveVersion();
        if (activeVersion == null) {
          // either the active version was deleted or we are the top/root of a content item
          return null;
        }
        final RdbiVersion version = (RdbiVersion)activeVersion;
        RdbiDirectoryObject content = getVersionContent().getContent(version);
        // Returns null when that content's tools are not active tools.
        return content.versionTools.getActiveVersionTools();
      }
      catch (@SuppressWarnings("unused") final DataNotFoundException x) {
        // An active version that can no longer be found also gives null.
        return null;
      }
    }

    public DbDirectoryItem.Data selectDirectoryData() throws DataException {
      final DbDirectoryItem dbItem = getDbDirectoryItem();
      // Archived data is read by both the directory id and the row's version.
      return getRdbmsApi().getDirectory().selectArchivedDirectoryData(dbItem.directoryId, dbItem.version);
    }
  }

  /**
   * Keeps active behaviour, so editing is allowed, but turns versioning off; asking for version
   * content or archiving throws.
   */
  public class DisabledActiveTools extends DirectoryActiveTools {
    public boolean isVersioningEnabled() {
      return false;
    }

    public RdbiVersionContent getVersionContent() {
      throw new UnsupportedOperationException();
    }

    protected void archiveVersion(@SuppressWarnings("unused") final int userId, @SuppressWarnings("unused") final String comments) {
      throw new UnsupportedOperationException();
    }
  }

  /**
   * Archived behaviour with versioning off; asking for version content throws.
   */
  public class DisabledArchivedTools extends DirectoryArchivedTools {
    public boolean isVersioningEnabled() {
      return false;
    }

    public RdbiVersionContent getVersionContent() {
      throw new UnsupportedOperationException();
    }
  }

  /**
   * The default tools when no versioning applies: no version object and neither active nor
   * archived tools.
   */
  public class NullVersionTools extends DirectoryVersionTools {
    public boolean isVersioningEnabled() {
      return false;
    }

    public Version getVersion() {
      // Any version request on these tools throws.
      throw new UnsupportedOperationException();
    }

    public RdbiVersionContent getVersionContent() {
      throw new UnsupportedOperationException();
    }
    
    public ActiveVersionTools getActiveVersionTools() {
      return null;
    }

    public ArchivedVersionTools getArchivedVersionTools() {
      return null;
    }
    
    public DbDirectoryItem.Data selectDirectoryData() throws DataException {
      // Reads the current directory data for this id, as active tools do.
      return getRdbmsApi().getDirectory().selectDirectoryData(getDbDirectoryId());
    }
  }

  
  public class DirectoryEditableTools extends EditableToolsBase implements EditableTools {
    public ActiveVersionTools getVersionTools() throws DataException {
      // Null unless the current tools are active.
      return versionTools.getActiveVersionTools();
    }
  }

  /**
   * Applies an exported document onto this object. Construct it with the document, then call
   * finish to save through the editor, and close to release the editor.
   */
  public class Importer {
    private final DataEditor editor;
    public Importer(final Document document) throws DataException {
      // The editor wraps this object before any field is changed.
      editor = new DataEditor(RdbiDirectoryObject.this);
      // The object is fully loaded first, so the fields that follow start from stored values.
      RdbiDirectoryObject.this.load();

      DbDirectoryItem dbItem = getDbDirectoryItem();

      Element eObject = document.getRootElement();
      // Missing uuid or name attributes keep the current values.
      dbItem.uuid = importStringAttribute(eObject, "uuid", dbItem.uuid);
      dbItem.itemName = importStringAttribute(eObject, "name", dbItem.itemName);
      
      // Without a directoryItem element, only the uuid and name are applied and no data is
      // imported.
      Element eItem = eObject.element("directoryItem");
      if (eItem != null) {
        // the folder, and the owner as an account user
        dbItem.folderId = importObjectElement(eItem, "folder", dbItem.folderId, DbDirectoryItem.Types.FOLDER, false);
        dbItem.ownerUserId = importAccountElement(eItem, "owner", dbItem.ownerUserId, DbDirectoryItem.Types.ACCOUNT_USER, true);
        dbItem.targeting = importStringElement(eItem, "targeting", dbItem.targeting);
        // A non-numeric expired value throws NumberFormatException.
        dbItem.expired = importIntElement(eItem, "expired", dbItem.expired);
        // The default is a copy of the current attribute names, so they are replaced only when an
        // attributes element is present.
        dbItem.setAttributes(importElementNames(eItem, "attributes", new ArrayList(dbItem.getAttributeNames())));
        
        // import data for this object
        getData().importData(document);
      }
      
      // Marked modified even when no element was present, so finish still saves.
      RdbiDirectoryObject.this.markModified();
    }

    public void finish() throws DataException {
      // Saving goes through the editor set up in the constructor.
      editor.save();
    }

    public void close() {
      editor.close();
    }
  }
  
  /**
   * Stands in for a directory object in a serialized stream, holding only its uuid.
   */
  private static final class SerializedProxy implements Serializable {
    private static final long serialVersionUID = -2630163565564559581L;

    private final String uuid;
    
    SerializedProxy(String uuid) {
      this.uuid = uuid;
    }

    /**
     * Uses the current site, or falls back to the site from DataAccess; an object that cannot be
     * found becomes null in the restored graph, and other errors become runtime exceptions.
     */
    private Object readResolve() throws ObjectStreamException {
      try {
        Site site = SiteOperation.getCurrentSite();
        if (site == null) {
          site = DataAccess.getApi(getClass()).getSite(getClass().getName());
        }
        return site.getUniqueObject(uuid);
      }
      catch (final DataNotFoundException e) {
        return null;
      }
      catch (final DataException e) {
        throw new ContentRuntimeException("Failed to get the object for uuid=" + uuid, e);
      }
    }
  }
}
