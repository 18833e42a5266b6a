/*
 * Wraps one folder row (DbFolder) of the relational content store and gives it Folder behaviour.
 * It lists children filtered by the current user's READ permission, walks up the container chain
 * for paths and containment, checks placement rules before save, and deletes recursively, dropping
 * the folder's workflow template as well. XML export and import carry the folder's ACL (accounts
 * and portal access maps), a list of child references and the workflow definition fetched from or
 * sent to the remote workflow server. Copying runs through copyItems in four ordered passes that
 * share one CopyState, whose copyMap links each original's unique-id string to its copy so later
 * passes can place copies in copied folders and redirect references. The nested DirectoryClass
 * builds these objects either fresh or from a row that has already been read.
 */
package com.lansadex.content.data.impl;

import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.ContentSystem;
import com.lansadex.content.NotImplementedYetException;
import com.lansadex.content.StringResource;
import com.lansadex.content.data.Account;
import com.lansadex.content.data.AccountUser;
import com.lansadex.content.data.ActiveVersion;
import com.lansadex.content.data.AttributeKeys;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.ContentType;
import com.lansadex.content.data.Editable;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.FolderElementComparator;
import com.lansadex.content.data.FolderElementSelector;
import com.lansadex.content.data.FolderElementSelectorByClass;
import com.lansadex.content.data.Folderable;
import com.lansadex.content.data.Nameable;
import com.lansadex.content.data.PortletToolbox;
import com.lansadex.content.data.SelectionList;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.StructuredType;
import com.lansadex.content.data.Template;
import com.lansadex.content.data.Unique;
import com.lansadex.content.data.WorkflowItemTemplate;
import com.lansadex.content.data.WorkflowToolbox;
import com.lansadex.content.data.error.DataCopyFolderIntoSelfException;
import com.lansadex.content.data.error.DataDuplicateItemNameException;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataNotFoundException;
import com.lansadex.content.data.error.DataNotLockedException;
import com.lansadex.content.data.util.DataEditor;
import com.lansadex.content.rdbms.DbDirectoryContent;
import com.lansadex.content.rdbms.DbDirectoryItem;
import com.lansadex.content.rdbms.DbFolder;
import com.lansadex.content.rdbms.RdbmsApi;
import com.lansadex.content.security.ContentSecurityManager;
import com.lansadex.content.security.Permission;
import com.lansadex.content.security.PortalAccessRoleMap;
import com.lansadex.content.security.Role;
import com.lansadex.content.util.file.FileUtilities;
import com.lansadex.content.util.portal.PortalId;
import com.lansadex.content.util.portal.PortletId;
import com.lansadex.hydrogen.security.auth.ServiceTicket;
import com.lansadex.workflow.definition.Activities;
import com.lansadex.workflow.definition.Activity;
import com.lansadex.workflow.definition.Participant;
import com.lansadex.workflow.definition.WorkflowProcess;
import com.lansadex.workflow.exceptions.ConnectionException;
import com.lansadex.workflow.exceptions.ObjectNotFoundException;
import com.lansadex.workflow.remote.RemoteWorkflowClient;
import com.lansadex.workflow.resource.ResourceType;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

class RdbiFolder extends RdbiDirectoryObject implements Folder
{
  private static final Log LOG = LogFactory.getLog(RdbiFolder.class);
  /**
   * Holds the database row; directoryItem.directoryId is the key every query in this class uses,
   * and dbSelect replaces the whole object with a freshly read row.
   */
  private DbFolder dbFolder;
  /**
   * Read once, when the class loads, from the "copy.debug.enabled" property with false as default;
   * only TRACE looks at it, and because it is public and not final it can be switched at run time.
   */
  public static boolean DEBUG = ContentSystem.getBoolProperty("copy.debug.enabled", false);

  /**
   * Loads the row for an existing id at once, so a missing row fails here rather than on first
   * use; the object is marked as having a stored representation.
   */
  RdbiFolder(OwningSite owner, int directoryId) throws com.lansadex.content.data.error.DataException
  {
    this(owner, true, (DbFolder)owner.getRdbmsApi().getFolders().select(directoryId));
  }

  /**
   * Builds an unsaved folder around a new row keyed by an id freshly generated by the owning site;
   * nothing is written until the folder is saved through dbInsert.
   */
  RdbiFolder(OwningSite owner)
  {
    this(owner, false, new DbFolder(owner.generateUniqueIdValue()));
  }

  /**
   * Wraps an id without reading the row, leaving the caller to say whether it already exists in
   * the store.
   */
  RdbiFolder(OwningSite owner, boolean hasRep, int directoryId)
  {
    this(owner, hasRep, new DbFolder(directoryId));
  }

  /**
   * Every constructor ends here; hasRep is handed to the superclass unchanged.
   */
  private RdbiFolder(OwningSite owner, boolean hasRep, DbFolder dbFolder)
  {
    super(owner, hasRep);
    this.dbFolder = dbFolder;
  }

  // ================== Folder Content Accessor Methods ==================

  public java.util.Iterator getContents() throws com.lansadex.content.data.error.DataException
  {
    // An unsaved folder returns an empty iterator without touching the database; the sorted and
    // selected variants go straight to the query without these two checks.
    checkNotDeleted();
    if (!isPersistent())
      return new ArrayList(0).iterator();

    List items = getContentList();
    return items.iterator();
  }

  public java.util.Iterator getContentsSorted(FolderElementComparator sorter) throws com.lansadex.content.data.error.DataException
  {
    return getContentList(sorter).iterator();
  }

  /**
   * Filtering is done by getContentListSelected, which may narrow the database query before the
   * selector runs.
   */
  public java.util.Iterator getContentsSelected(FolderElementSelector selector) throws com.lansadex.content.data.error.DataException
  {
    return getContentList(selector).iterator();
  }

  /**
   * Looks the child up by name among this folder's FOLDER-type rows only and wraps the row with
   * hasRep true; unlike the listing methods, it makes no permission check. The local dbFolder
   * hides the field of the same name.
   */
  public RdbiFolder getFolderByName(String name) throws DataException {
	  RdbiFolder folder=null;
	  int folderId=this.dbFolder.directoryItem.directoryId;
	  DbFolder dbFolder=(DbFolder) getRdbmsApi().selectDirectoryContentByName(folderId, DbDirectoryItem.Types.FOLDER, name);
	  folder=new RdbiFolder(getSiteRep(),true,dbFolder);
	  return folder;
  }
  /**
   * Filters first and sorts afterwards, so the comparator only ever sees accepted items.
   */
  public java.util.Iterator getContentsSelectedSorted(FolderElementSelector selector, FolderElementComparator sorter) throws com.lansadex.content.data.error.DataException
  {
    return getContentList(selector, sorter).iterator();
  }

  public java.util.List getContentList() throws com.lansadex.content.data.error.DataException
  {
    // Shared by getContents and by getContentListSelected for selectors that are not class-based;
    // the fixed item-type code is handed unchanged to selectFolderItemsByType.
    return getContentList(-2);
  }

  private java.util.List getContentList(int itemType) throws com.lansadex.content.data.error.DataException
  {
    // Builds the folder items directly from the directory rows; items other than
    // folders share the READ check of this folder's role.

    int                     folderId    = dbFolder.directoryItem.directoryId;
    // A null current user means no role lookup at all, so every row that builds an object is
    // returned.
    AccountUser             currentUser = getSite().getCurrentUser();
    java.util.Set           dbItems     = getRdbmsApi().getDirectory().selectFolderItemsByType(folderId, itemType);
    java.util.ArrayList     items       = new java.util.ArrayList();
    RdbiSiteRep             siteRep     = getSiteRep();
    Role                    role        = null;
    // Looked up lazily and at most once per call, and only when the first non-folder item appears;
    // a folder holding only subfolders never asks for it.
    Role                    containerRole = null;

    for (java.util.Iterator i = dbItems.iterator(); i.hasNext(); )
    {
      DbDirectoryContent  dbItem;
      RdbiDirectoryClass  dirClass;
      RdbiDirectoryObject object;

      // A row whose object cannot be built because of DataNotFoundException is dropped and the
      // listing goes on; any other DataException still ends the call.
      try
      {
        dbItem   = (DbDirectoryContent) i.next();
        // The row's item type picks the directory class, and that class builds the matching kind
        // of object from the row.
        dirClass = RdbiDirectoryClass.getClass(dbItem.directoryItem.itemType);
        object   = dirClass.getObject(siteRep, dbItem);
	
	// Reset on every row so that a subfolder's role from the previous pass is never applied to the
	// next item.
	role = null;
        if (currentUser != null)
	{
	  // Example: a user with READ on this folder but without READ on subfolder B gets every
	  // document of this folder, but not B.
	  if (object instanceof Folder)
	    role = currentUser.getRole(object);
	  else
          {
            if (containerRole == null)
	      containerRole = currentUser.getRole(this);
	    role = containerRole;
	  }
	}

	// An item with no role at all is kept; otherwise READ is required.
	if ((role == null) || role.hasPermission(Permission.READ))
          items.add(object);
      }
      catch (DataNotFoundException x) {}  // Skip this item.
    }

    // Items come in the iteration order of the Set returned by the query.
    return items;
  }

  public java.util.List getContentList(FolderElementComparator sorter) throws com.lansadex.content.data.error.DataException
  {
    // The list is a fresh ArrayList on every call, so sorting it in place touches no shared state;
    // a null sorter makes Collections.sort use the elements' natural ordering.
    java.util.List items = getContentList();

    java.util.Collections.sort(items, sorter);

    return items;
  }

  public java.util.List getContentList(FolderElementSelector selector, FolderElementComparator sorter) throws com.lansadex.content.data.error.DataException
  {
    java.util.List items = getContentListSelected(selector);

    java.util.Collections.sort(items, sorter);

    return items;
  }

  public java.util.List getContentList(FolderElementSelector selector) throws com.lansadex.content.data.error.DataException
  {
    return getContentListSelected(selector);
  }

  /**
   * Names run from just below the user root down to this folder; the root itself is left out.
   */
  public String[] getPath() throws com.lansadex.content.data.error.DataException
  {
    return getPath(false, true);
  }

  /**
   * Like getPath, but the walk does not stop at the user root; it goes on until the system root or
   * a folder with no container.
   */
  public String[] getSystemPath() throws com.lansadex.content.data.error.DataException
  {
    return getPath(true, true);
  }

  /**
   * Same walk as getPath, but each entry is the folder's unique id code as a decimal string
   * instead of its name.
   */
  public String[] getPathIds() throws com.lansadex.content.data.error.DataException
  {
    return getPath(false, false);
  }

  private String[] getPath(boolean systemPath, boolean getContainerNames) throws com.lansadex.content.data.error.DataException
  {
    // The walk starts at this folder and records each folder before moving to its container; the
    // folder that ends the walk is not recorded.
    RdbiFolder currFolder = this;
    RdbiFolder startFolder = currFolder;
    RdbiFolder parentFolder;
    ArrayList  pathList = new ArrayList();
    boolean    done = false;

    while (!done)
    {
      // getContainer must yield an RdbiFolder here; any other Folder type fails with
      // ClassCastException.
      parentFolder = (RdbiFolder) currFolder.getContainer();  // Cast to RdbiFolder is ok or exception thrown
      // Example for getPath on folder C inside B inside root R: C and B are recorded, then R
      // satisfies isRoot and ends the walk, giving [B, C] after reversal. getPath on R itself, or
      // on any folder whose container is null, yields an empty array.
      if ((parentFolder == null) || currFolder.isSystemRoot() || (!systemPath && currFolder.isRoot()))
        done = true;
      else
      {
        // Meeting the starting folder again as a parent means the containers form a loop; without
        // this check the walk would never end.
        if (parentFolder.equalIds(startFolder))   // Protect against infinite loop
	  throw new ContentRuntimeException("RdbiFolder.getPath(): Invalid folder structure detected at folder ID " +
	                                    startFolder.getDbDirectoryId());

	if (getContainerNames)
          pathList.add(currFolder.getName());
	else
          pathList.add(String.valueOf(currFolder.getUniqueId().getIdCode()));

	currFolder = parentFolder;
      }
    }

    // The path was collected from this folder upward; reverse it.

    int listSize = pathList.size();
    String[] pathArray = new String[listSize];
    // i counts up while j counts down, so the last folder collected, the one nearest the top,
    // lands at index 0.
    for (int i=0, j=listSize-1; i < listSize; i++, j--)
      pathArray[i] = (String) pathList.get(j);

    return pathArray;
  }

  // ================== Folder Management Methods ==================

  public boolean isRoot() throws com.lansadex.content.data.error.DataException
  {
    // Identity is decided by the fixed system directory id, not by name or position.
    return (getDbDirectoryId() == RdbmsApi.SystemIds.ROOT_FOLDER);
  }

  public boolean isSystemRoot() throws com.lansadex.content.data.error.DataException
  {
    return (getDbDirectoryId() == RdbmsApi.SystemIds.SYSTEM_FOLDER);
  }

  /**
   * A name starting with '.' marks the folder hidden: ".drafts" is hidden, while "drafts", an
   * empty name or a null name are not.
   */
  public synchronized boolean isHidden()
  {
    try
    {
      String name = getName();
      return ((name != null) && (name.length() > 0) && (name.charAt(0) == '.'));
    }
    catch (com.lansadex.content.data.error.DataException x)
    {
      // Returns false if the folder is invalid
      // so that the caller does not waste any
      // time examining this folder any further.
    }
    // Also reached when getName fails; such a folder is reported as not hidden.
    return false;
  }

  /**
   * True when the given folder is this folder or sits anywhere below it; a null argument gives
   * false.
   */
  public boolean contains(Folder folder) throws DataException
  {
    if (folder == null)
      return false;

    // Walks up from the given folder through the directory items.

    RdbiFolder   currFolder  = (RdbiFolder) folder;     // Cast to RdbiFolder is ok or exception thrown
    DbDirectoryItem thisItem = getDbDirectoryItem();
    DbDirectoryItem folderItem = currFolder.getDbDirectoryItem();
    int          startFolderId = folderItem.directoryId;
    RdbiFolder   parentFolder;
    boolean      result = false;
    boolean      done   = false;

    while (!done && !result)
    {
      // The comparison is by directory id, so the argument counts as contained when it is this
      // very folder.
      if (thisItem.directoryId == folderItem.directoryId)
        result = true;
      else
      {
        // A parent id of -1 in the directory row marks a folder with no parent, so the top has
        // been reached without meeting this folder.
        if (folderItem.folderId == -1)
	  done = true;
	else
	{
          // Returning to the start id means the parent links loop; this check keeps the walk from
          // running forever.
          if (folderItem.folderId == startFolderId)   // Protect against infinite loop
	    throw new ContentRuntimeException("RdbiFolder.contains(): Invalid folder structure detected at folder ID " +
	                                      startFolderId);

	  // Example: this = A, argument = A/B/C. C's parent is B and B's parent is A; at A the ids
	  // match, so the result is true. For an unrelated folder the walk ends at the top and returns
	  // false.
	  parentFolder = (RdbiFolder) currFolder.getContainer();
	  folderItem = parentFolder.getDbDirectoryItem();
	  currFolder = parentFolder;
	}
      }
    }

    return result;
  }

  public Folderable getObjectByPath(String path, Class type) throws com.lansadex.content.data.error.DataException
  {
    // The path string is split into elements by FileUtilities, and the array form does the lookup.
    String[] pathArray = FileUtilities.arrayFromFilePath(path);
    return getObjectByPath(pathArray, type);
  }

  public Folderable getObjectByPath(String[] path, Class type) throws com.lansadex.content.data.error.DataException
  {
    // The lookup starts at this folder and is delegated to the site with a fixed mode byte and the
    // wanted type.
    Collection objectList = getSite().findObjectsByRelativePath(this, path,
                                                                (byte) 3,
								type);
    Folderable  object = null;

    // Only the first match is used: the loop returns on its first pass, so any further matches are
    // ignored.
    for (Iterator objectIter = objectList.iterator(); objectIter.hasNext(); )
    {
      object = (Folderable) objectIter.next();
      return object;
    }

    // With no match, the error names this folder's id and the last path element, the one being
    // looked for.
    throw new com.lansadex.content.data.error.DataItemNameNotFoundException(getDbDirectoryId(), -1, path[path.length-1]);
  }

  // ================== Folder Portlet Methods ==================

  public java.util.Set getPortletConfigs() throws com.lansadex.content.data.error.DataException
  {
    // Only the ids of configs linked to this folder are read from the database; the portlet
    // toolbox turns each id into a full config object.
    PortletToolbox ptbox = getSite().getPortletToolbox();
    // Kept in a HashSet, so equal configs appear once.
    Set           portlets = new HashSet();

    int id;
    Iterator iter;
    RdbmsApi api = getRdbmsApi();
    Set ids = api.getPortletConfigs().selectPortletIdsByFolderId(dbFolder.directoryItem.directoryId);

    for (iter = ids.iterator(); iter.hasNext(); )
    {
      id = ((Integer) iter.next()).intValue();
      portlets.add(ptbox.getPortletConfig(new PortletId(id)));
    }

    return portlets;
  }

  public java.util.Collection getAssociatedPortlets() throws com.lansadex.content.data.error.DataException
  {
    // Joins this folder's own portlet configs with the inherited result; entries that are equal
    // collapse into one.
    Set portlets = new HashSet(getPortletConfigs());
    portlets.addAll(super.getAssociatedPortlets());
    return portlets;
  }


  // ================== RdbiDirectoryObject Overrides ==================

  public void dbInsert() throws com.lansadex.content.data.error.DataException
  {
    getRdbmsApi().getFolders().insert(dbFolder);
  }

  public void dbSelect() throws com.lansadex.content.data.error.DataException
  {
    // Re-reads by the current id and replaces the cached row, discarding any unsaved changes held
    // in it.
    dbFolder = (DbFolder) getRdbmsApi().getFolders().select(dbFolder.directoryItem.directoryId);
  }

  public void dbUpdate() throws com.lansadex.content.data.error.DataException
  {
    getRdbmsApi().getFolders().update(dbFolder);
  }

  public void dbDelete() throws com.lansadex.content.data.error.DataException
  {
    // Order matters: the contents are deleted first, depth first, then the workflow template, and
    // the folder's own row comes last.
    deleteFolderContents(this);
    // delete workflow from wf server
    deleteWorkflow();
    getRdbmsApi().getFolders().delete(dbFolder.directoryItem.directoryId);
  }

  public void dbErase() throws com.lansadex.content.data.error.DataException
  {
    super.dbErase();
  }

  // ================== Publishable Interface ==================

  public boolean isPublishable() throws com.lansadex.content.data.error.DataException
  {
    // Folders are always reported as publishable.
    return true;
  }

  public String getTarget()
  {
    throw new NotImplementedYetException();
  }
  
  public com.lansadex.content.data.PortletConfig getPortletConfig()
  {
    throw new NotImplementedYetException();
  }

  public void setTarget(String target) throws com.lansadex.content.data.error.DataException
  {
    throw new NotImplementedYetException();
  }

  /**
   * Read, change, write back: getRelatedItems hands out a new empty set when none is stored, so
   * the first call also creates the attribute.
   */
  public void addRelatedItem(com.lansadex.content.data.Publishable publishable) throws com.lansadex.content.data.error.DataException
  {
    Set related = getRelatedItems();
    related.add(publishable);
    setRelatedItems(related);
  }

  /**
   * Paths go into the same set as Publishable objects, so the set may hold both Strings and
   * objects.
   */
  public void addRelatedPath(String path) throws com.lansadex.content.data.error.DataException
  {
    Set related = getRelatedItems();
    related.add(path);
    setRelatedItems(related);
  }

  public java.util.Set getRelatedItems() throws com.lansadex.content.data.error.DataException
  {
    // Stored under the RELATED_ITEMS key; a missing attribute is replaced by an empty set, so
    // callers never get null.
    Set related = (Set) getKeyedAttribute(AttributeKeys.RELATED_ITEMS);
    if (related == null)
      related = new HashSet();

    return related;
  }

  public void setRelatedItems(java.util.Set items) throws com.lansadex.content.data.error.DataException
  {
    setKeyedAttribute(AttributeKeys.RELATED_ITEMS, items);
  }

  // ================== Editable Override ==================

  public void checkSaveOk() throws com.lansadex.content.data.error.DataException
  {
    // The inherited checks run before the folder-specific placement rules below.
    super.checkSaveOk();
    
    // Checks that current relations are valid
    RdbiFolder container = (RdbiFolder)getContainer();

    // Three placement rules apply. The system root must have no container. The root must sit
    // directly in the content folder. Any other folder must neither sit in the content folder nor
    // be moved below itself.
    if (isSystemRoot())
    {
      if (container != null)  // System folder should have a null container
        throw new com.lansadex.content.data.error.DataRootFolderHasWrongContainerException(
          "RdbiFolder.checkSaveOk() - System root cannot be moved.", getName());
    }
    else if (isRoot())
    {
      if (container.getDbDirectoryId() != RdbmsApi.SystemIds.CONTENT_FOLDER)
        throw new com.lansadex.content.data.error.DataRootFolderHasWrongContainerException(
          "RdbiFolder.checkSaveOk() - Root folder cannot be moved.", getName());
    }
    else
    {
      // Only the root may live directly in the content folder, which keeps a single root.
      if (container.getDbDirectoryId() == RdbmsApi.SystemIds.CONTENT_FOLDER)
        throw new com.lansadex.content.data.error.DataInvalidContainerException(
          "RdbiFolder.checkSaveOk() - Only one root folder is allow.", getName());

      // contains also matches this folder itself, so a folder cannot become its own container
      // either. Example: moving A into A/B fails because A contains B.
      if (contains(container))
        throw new com.lansadex.content.data.error.DataFolderContainsContainerException(
          "RdbiFolder.checkSaveOk() - Folder cannot be moved to its own subfolder.", getName());
    }
  }

  // ================== ExportImportable Overrides ==================

  /**
  * {@inheritDoc}
  */
  public Document exportDocument() throws DataException
  {
    // The superclass produces the base document; this method adds the security, workflow and body
    // sections under its root element.
    Document document = super.exportDocument();
    Element eObject = document.getRootElement();

    // export security
    Element eSecurity = eObject.addElement("security");

    // Both elements are written even when the ACL is null or empty, so an exported folder always
    // carries them.
    Element eAccounts=eSecurity.addElement("accounts");
    Element ePortalMap=eSecurity.addElement("portalmap");
    
    // The ACL map mixes two kinds of keys: Account keys map to a Role and PortalId keys map to a
    // PortalAccessRoleMap, and each kind goes to its own element.
    Map acl = ContentSecurityManager.getACL(this);
    
    if(acl!=null)
    {
        java.util.Iterator  keys = acl.keySet().iterator();
        while(keys.hasNext())
        {
            Object key = keys.next();
            if(key instanceof Account)
            {
                Account account = (Account)key;
                Role role = (Role)acl.get(account);
                // NoAccess entries are left out; importDocument likewise skips NoAccess.
                if (role.equals(Role.NOACCESS)) continue; // don't export NoAccess roles
                
                Element eAccount=eAccounts.addElement("account");        
              
                addExportAttribute(eAccount,"name",account.getName());
                // The account type comes from its directory row, which needs the cast to the
                // concrete account class.
                addExportAttribute(eAccount,"type", ((com.lansadex.content.data.impl.RdbiAccountObject)account).getDbDirectoryItem().getTypeName());
                addExportAttribute(eAccount,"role", role.getNameKey());
                addExportAttribute(eAccount,"uuid",account.getUUID());
                // Besides its attributes, the account is also registered on the document through
                // addExportReference.
                addExportReference(document, account);
            }
            else if(key instanceof PortalId)
            {
                PortalAccessRoleMap parm = (PortalAccessRoleMap) acl.get(key);
                PortalId id = parm.getId();
                Element ePortalObj = ePortalMap.addElement("portalobj");
                addExportAttribute(ePortalObj, "uuid", id.getUUID());
                Element accessMap = ePortalObj.addElement("accessmap");
                Map arm = parm.getAccessRoleMap();
                // One entry is written per access level in the map, holding the level number and
                // the role's name key.
                for (java.util.Iterator levels = arm.keySet().iterator(); levels.hasNext(); )
                {
                    Element entry = accessMap.addElement("entry");
                    Integer level = (Integer)levels.next();
                    Role role = parm.getRole(level.intValue());
                    addExportAttribute(entry, "access", level);
                    addExportAttribute(entry, "role", role.getNameKey());
                }
            }

        }
    }

    try{
      // A workflow export failure of any kind is logged and the export goes on, so the document
      // still gets its body section.
      exportWFDefinition(eObject);
    }catch(Exception e){
      LOG.error("Export workflow definition failed.  Continue with the rest of the export",e);
    }

    // export folder items
    Element eBody = eObject.addElement("body");
    Element eItems = eBody.addElement("folderItems");
    // getContents applies the current user's READ filter, so only readable items are listed. Each
    // child is written as a reference (name, type, uuid), not as full content.
    for (Iterator i = getContents(); i.hasNext(); )
    {
      RdbiDirectoryObject item = (RdbiDirectoryObject) i.next();
      DbDirectoryItem dbItem = item.getDbDirectoryItem();

      Element eItem = eItems.addElement("folderItem");
      addExportAttribute(eItem, "name", item.getName());
      addExportAttribute(eItem, "type", dbItem.getTypeName());
      addExportAttribute(eItem, "uuid", item.getUUID());

    }
    return document;
  }

  private void exportWFDefinition(Element rootElement) throws ConnectionException, DataException {
    // export the workflow definition attached to this folder
    WorkflowToolbox wfToolbox = getSite().getWorkflowToolbox();
    // With no template attached, no workflowDefinition element is written at all.
    WorkflowItemTemplate wfTemplate = wfToolbox.getWorkflowItemTemplate(this);
    if(wfTemplate != null) {
      Element eWfDef = rootElement.addElement("workflowDefinition");
      // workflow definition uuid
      Element eWfDefUUID = eWfDef.addElement("workflowDefUUID");
      // The template's external id is both written to the document and used to fetch the
      // definition from the workflow server.
      String wfDefUUID = wfTemplate.getExternalId().toString();
      eWfDefUUID.setText(wfDefUUID);
      // workflow definition data
      Element eWfData = eWfDef.addElement("workflowData");
      RemoteWorkflowClient client = RemoteWorkflowClient.getInstance();
      ServiceTicket ticket = null;
      try
      {
          // The connection is opened as the current user's portal object; the ticket is kept so
          // the finally block can disconnect it.
          ticket = client.connect(getSite().getCurrentUser().getPortalObjectId());
          client = RemoteWorkflowClient.getInstance();
          String wfDef = client.getWorkflowService().exportDefinition(ticket, new WorkflowProcess.Key(wfDefUUID) );
          if(wfDef!=null) {
            // external entities in the definition are not resolved
            SAXReader reader = new SAXReader();
            try {
              reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
              reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException e) {
              LOG.warn("Cannot disable external entities for the workflow definition parser", e);
            }
            Document doc = reader.read(new StringReader(wfDef));
            // The parsed root element is placed under workflowData, so the definition travels as
            // nested XML rather than as text.
            eWfData.add(doc.getRootElement());
          }else
            LOG.warn("Cannot find " + wfDefUUID +" workflow definition in the workflow server");
      }
      catch (ObjectNotFoundException onfe){
        LOG.warn("Workflow definition not found.  Continue with export...", onfe);
      }
      catch(DocumentException e){
        LOG.warn("Invalid workflow definition.  Continue with export...", e);
      }
      finally {
          // Disconnects only when connect returned a ticket.
          if (ticket != null)
              client.disconnect(ticket);
      }
    }
  }

  /**
   * Writes one assignee element per activity, taken from the activity's first participant, with
   * portal id, portal uuid, type and login name.
   */
  private void exportWFDefAssignees(Element rootElement, WorkflowProcess processDefinition) throws DataException{
    // export assignees
    Activities activities = processDefinition.getActivities();
    for (Iterator activityItr = activities.iterator();activityItr.hasNext();){
      Activity activity = (Activity)activityItr.next();
      Participant assignment = (Participant)activity.getParticipants().iterator().next();
      if(assignment!=null){
        Element eWfAssignee = rootElement.addElement("assignee");

        Element eWfAssigneeID = eWfAssignee.addElement("portalID");
        Element eWfAssigneeUUID = eWfAssignee.addElement("portalUUID");
        Element eWfAssigneeType = eWfAssignee.addElement("assigneeType");
        Element eWfAssigneeLoginName = eWfAssignee.addElement("loginName");
        PortalId assigneePortalId = null;
        String assigneeType = "";
        // Organizational units become "group" and human resources become "person", both with
        // PortalId type code 2 and the resource's portal id; any other resource type becomes
        // "person" with PortalId(1, 0).
        if(assignment.getResourceType().equals(ResourceType.ORGANIZATIONAL_UNIT)){
          assigneePortalId = new PortalId(2, assignment.getResourcePortalId());
          assigneeType = "group";
        }
        else if(assignment.getResourceType().equals(ResourceType.HUMAN)){
          assigneePortalId = new PortalId(2, assignment.getResourcePortalId());
          assigneeType = "person";
        }
        else{
          assigneePortalId = new PortalId(1, 0);
          assigneeType = "person";
        }

        eWfAssigneeType.setText(assigneeType);
        eWfAssigneeID.setText(Integer.toString(assigneePortalId.objectId));
        eWfAssigneeUUID.setText(assigneePortalId.getUUID());
        eWfAssigneeLoginName.setText(assignment.getResourceName());
      }
    }
  }

  /**
  * {@inheritDoc}
  */
  public void importDocument(Document document) throws DataException
  {
    // The importer is finished only when every step succeeds, and it is closed in every case.
    RdbiDirectoryObject.Importer importer = new RdbiDirectoryObject.Importer(document);
    try
    {
      Element eObject = document.getRootElement();
      // import security
      Element eSecurity = eObject.element("security");
      // A document without a security element leaves the ACL untouched; when the element exists,
      // setACL is always called.
      if(eSecurity != null){

        Element eAccounts = eSecurity.element("accounts");      

        Map acl = new java.util.HashMap();
        if (eAccounts != null)
        {
          // The folder is saved first when it has not been stored yet, and this happens only when
          // an accounts element exists.
          if(!isPersistent())
            save(); 

          for(Iterator i = eAccounts.elementIterator(); i.hasNext(); )
          {
              Element eAccount = (Element)i.next();

              // -1 means the account element could not be resolved to an account, so it is
              // skipped.
              int accountId = importAccountElement(eAccount,-1,DbDirectoryItem.Types.ANY,true);
              if (accountId == -1)
                  continue;

              Attribute aRole=eAccount.attribute("role");         
              if(aRole==null)
              {
                  continue;
              }

              Role role=Role.getRole(aRole.getText());
              // Unknown role names and NoAccess are skipped, matching the export, which never
              // writes NoAccess.
              if (role == null || role == Role.NOACCESS)		// skip unknown and NoAccess roles
              {
                  continue;
              }

              // The account is fetched again by the resolved id and used as the ACL key.
              RdbiAccountObject account = (RdbiAccountObject) getSite().getAccountToolbox().getAccountById(accountId);
              acl.put(account, role);
          }
        }

        Element ePortalMap = eSecurity.element("portalmap");
        if(ePortalMap != null) {
            Iterator i;
            for (i = ePortalMap.elementIterator(); i.hasNext(); ) {
                Element ePortalObj = (Element)i.next();
                Attribute uuid = ePortalObj.attribute("uuid");
                // A bad portal object is skipped with a warning; the others are still imported.
                if (uuid == null) {
                    ContentSystem.log.warn("Import portal access map, missing uuid" + ePortalObj.getPath());
                    continue;
                }
                PortalId id = null;
                try {
                    id = PortalId.getPortalId(uuid.getText());
                } catch (DataException e) {
                    ContentSystem.log.warn("Import error getting portal object from uuid.", e);
                    continue;
                }
                PortalAccessRoleMap parm = new PortalAccessRoleMap(id);
                Element eAccessMap = ePortalObj.element("accessmap");
                // A portal object without an accessmap is skipped before it is put in the ACL.
                if (eAccessMap == null) continue;
                Iterator entries = eAccessMap.elementIterator();                    
                while (entries.hasNext()) {
                    Element entry = (Element)entries.next();
                    
                    Attribute aRole = entry.attribute("role");
                    if (aRole == null) continue;
                    Role role = Role.getRole(aRole.getText());
                    if (role == null) {
                        ContentSystem.log.warn("import invalid role: " + aRole.getText() + " in " + eObject.attributeValue("name"));
                        continue;
                    }
                    Attribute aAccess = entry.attribute("access");
                    if (aAccess == null) {
                        ContentSystem.log.warn("Missing access attribute: " + entry.getPath());
                        continue;
                    }
                    // Example: access="3" with a known role calls setRole(3, role); access="x"
                    // logs a warning and skips only that entry.
                    int accessLevel = -1;
                    try {
                        accessLevel = Integer.parseInt(aAccess.getText());
                    } catch (NumberFormatException e) {
                        ContentSystem.log.warn("Invalid access value: " + aAccess.getText() + " at " + entry.getPath());
                        continue;
                    }
                    parm.setRole(accessLevel, role);
                }
                // Added even when every entry was skipped, giving an empty role map for that
                // portal object.
                acl.put(id, parm);
            }

        }
        // The ACL set here is exactly the map built above, which is empty when both sections were
        // missing or every entry was skipped.
        com.lansadex.content.security.ContentSecurityManager.setACL(this, acl);      

      }
      // import workflow definition if exist
      try{
        // As in the export, workflow failures are logged and never stop the import.
        importWFDefinition(eObject); 
      }catch(Exception e){
        LOG.warn("Error occured during importing workflow definition.  Non fatal, continue with import...",e);
      }

      // Not reached after an exception; the importer is then only closed.
      importer.finish();
    }
    finally
    {
      importer.close();
    }
  }

  private void importWFDefinition(Element rootElement) throws ConnectionException , DataException{
    // With no workflowDefinition element, the folder's current workflow template is left alone.
    Element eWfDef = rootElement.element("workflowDefinition");
    if(eWfDef==null) return;

    // The folder is saved here when it has not been stored yet; a duplicate-name error on that
    // save is ignored and the import goes on.
    if (!isPersistent()){
      try{
        save();
      }catch(DataDuplicateItemNameException e){
        // a same-named item already exists; the import continues
      }
    }

    // Any template already attached is deleted first, so the imported definition replaces it.
    detachWorkflowTemplate(this);

    if(eWfDef!=null){
      // import the definition into the workflow server and attach it to this folder
      Element eWfDefUUID = eWfDef.element("workflowDefUUID");
      String wfDefUUID = eWfDefUUID.getText();
      Element eWfData = eWfDef.element("workflowData");
      RemoteWorkflowClient client = RemoteWorkflowClient.getInstance();
      // Export connects as the current user, but import connects as the folder's owner.
      ServiceTicket ticket = client.connect(getOwnerUser().getPortalObjectId());
      try{
        List wfDataList = eWfData.elements();
        // Only the first child element of workflowData is sent, as XML text; an empty workflowData
        // imports nothing and attaches nothing.
        if(wfDataList.size() > 0){
          Element e = (Element)wfDataList.get(0);
          client.getWorkflowService().importDefinition(ticket, e.asXML());
          // workflow import done.  now attach the wftemplate to this section.
          attachWorkflowTemplate(this, wfDefUUID);
        }
      }
      catch(Exception e){
        // On any failure the folder is left without a template: one attached just before the error
        // is deleted again, and the import goes on.
        detachWorkflowTemplate(this);
        LOG.warn("Error occured during importing workflow definition to workflow server.  Non fatal, continue with import...",e);
      }
    }	
  }

  /**
   * Deletes the template attached to the given folder, if there is one.
   */
  private void detachWorkflowTemplate(Folder section)throws DataException {
    WorkflowToolbox wfTool = getSite().getWorkflowToolbox();
    WorkflowItemTemplate wfItemTemplate  = wfTool.getWorkflowItemTemplate(section);
    if(wfItemTemplate!=null){
      wfItemTemplate.delete();
    }
  }

  /**
   * Creates the template linking the folder to the definition by uuid, saves it and then calls
   * cancel, the same save-then-cancel pair this class uses after its other saves.
   */
  private void attachWorkflowTemplate(Folder section, String wfDefUUID) throws DataException {
    WorkflowToolbox wfTool = getSite().getWorkflowToolbox();
    WorkflowItemTemplate wfItemTemplate = wfTool.createWorkflowItemTemplate(section, wfDefUUID);
    wfItemTemplate.save();
    wfItemTemplate.cancel();
  }
  // ================== RdbiDirectoryObject Overrides ==================

  public void checkDeleteOk() throws com.lansadex.content.data.error.DataException
  {
    // The inherited checks run first; after them, the root and the system root are always refused.
    super.checkDeleteOk();

    if (isRoot() || isSystemRoot())
      throw new com.lansadex.content.data.error.DataFolderNotEmptyException(
        "RdbiFolder.checkDeleteOk() - Root folders cannot be deleted.", getName());
  }

  // ================== RdbiDirectoryContent (package) Overrides ==================

  public DbDirectoryContent getDbDirectoryContent()
  {
    // Exposes the cached row to the package; dbSelect may replace this object later.
    return dbFolder;
  }

  // ================== Private Implementation Methods ==================

  private java.util.List getContentListSelected(FolderElementSelector selector) throws com.lansadex.content.data.error.DataException
  {
    // If the selector is a FolderElementSelectorByClass
    // then we can use it to only return a certain type of
    // object (class) and discard all others.

    java.util.List items = null;
    // In both branches the selector's accepts test still runs on every item, so a class-based
    // selector only reduces how many objects are built.
    List allItems;
    if (selector instanceof FolderElementSelectorByClass)
      allItems = getContentList(((FolderElementSelectorByClass) selector).getType());
    else
      allItems = getContentList();
    // Returned as a LinkedList, in the order of the underlying listing.
    items    = new java.util.LinkedList();

    for (java.util.Iterator itemIter = allItems.iterator(); itemIter.hasNext(); )
    {
      Folderable currItem = (Folderable) itemIter.next();
      if (selector.accepts(currItem))
        items.add(currItem);
    }

    return items;
  }
  /**
   * Depth first: a subfolder's contents are deleted before delete is called on the subfolder
   * itself.
   */
  private void deleteFolderContents(Folder folder) throws DataException
  {
    Iterator contents=folder.getContents();
    while (contents.hasNext()) {
        Editable data=(Editable) contents.next();

        //need to delete subfolder content
        if(data instanceof Folder) {
            Folder subfolder=(Folder)data;
            deleteFolderContents(subfolder);
        }
        
        // An item that is already gone is skipped and the loop carries on.
        try {
            data.delete();
        } catch (DataNotFoundException e) {
        }
    }
  }

  /**
   * Only folders with no container, or sitting directly in the root, have their workflow template
   * deleted; the isRoot check is inside the try, so any failure is only logged.
   */
  private void deleteWorkflow() throws DataException {
    Folder cont = getContainer();
    WorkflowItemTemplate template = null;
    try{
      // get container can return null if it's the sysroot (e.g. while
      // erasing an item).
      if(cont == null || cont.isRoot()){
        WorkflowToolbox tools  = getSite().getWorkflowToolbox();
        template = tools.getWorkflowItemTemplate(this);
        if(template != null)
          template.delete();
      }
    }catch(Exception e){
      // It's not an error if the workflow item can't be deleted on the server
      if (template != null)
        LOG.warn("Failed to delete WorkflowItemTemplate '" + template + "' from workflow server upon section deletion.", e);
      else
        LOG.warn("Failed to delete WorkflowItemTemplate", e);
    }
  }

  // this object stores the state of a copy: what has been copied where
  public static class CopyState {
      /**
       * Pass 1 fills itemsToCopy with items and templates and typesToCopy with content types;
       * passes 3 and 2 work through them.
       */
      ArrayList itemsToCopy = new ArrayList();			// items and templates to copy
      ArrayList typesToCopy = new ArrayList();
      /**
       * Copies whose references must be redirected once every copy exists: content items,
       * templates, and types that have an auto-insert item. Pass 4 walks this list.
       */
      ArrayList fixupList = new ArrayList();        // objects to iterate through after everything has been copied
      /**
       * Keys are the originals' unique-id strings and values are the copies; folders and selection
       * lists enter in pass 1, types in pass 2, items and templates in pass 3.
       */
      HashMap copyMap = new HashMap();              // map of original unique ids to copies
  }

  public Folderable copy() throws DataException,com.lansadex.content.security.error.ContentSecurityException
  {
    // A new folder from the site is filled from this one by copyDirectoryObject; copyItem copies a
    // folder's contents separately after calling copy.
    Folder copy = getSite().createFolder();
    RdbiDirectoryObject.copyDirectoryObject(this,copy);
    return copy;
  }

  public synchronized void moveItem(Folderable item) throws DataException,com.lansadex.content.security.error.ContentSecurityException
  {
    // With no current user, the permission checks are skipped.
    AccountUser user=getSite().getCurrentUser();
    
    if(user!=null)
    {
        // Both the moved item and this target folder are checked; the folder must grant what
        // Role.getItemPermission asks for that kind of item.
        user.checkPermission(item);
        user.checkPermission(this,Role.getItemPermission(item));
    }

    ActiveVersion av = null;
    boolean doUncheckout = false;
    try {
      // only ContentItems are checked out here
      if (item instanceof ContentItem) {
        // Content items are checked out here only when nobody has them out; doUncheckout records
        // this, so the finally block undoes only this method's own checkout.
        av = ((ContentItem)item).getVersion().getActiveVersion();
        if (!av.isCheckedOut()) {
          av.checkout(true);
          doUncheckout = true;
        }
      }

      ((Editable)item).edit();
      // The move is only a new container, set between edit and save.
      item.setContainer(this);
      ((Editable)item).save();
    }
    finally {
      // Runs after success and failure alike; an uncheckout error is ignored so that cancel still
      // runs.
      if (doUncheckout)
        try {
          av.uncheckout();
        } catch (DataException x) {}

      ((Editable)item).cancel();
    }
  }

  public synchronized Folderable copyItem(Folderable item) throws DataException,com.lansadex.content.security.error.ContentSecurityException
  {
    return copyItem(item, null);
  }

  /**
   * All ids go into one copyItems call, so a single CopyState covers them and references between
   * the copied items are redirected to the copies.
   */
  public void copyContents(Folder srcFolder) throws DataException,com.lansadex.content.security.error.ContentSecurityException {
    ArrayList ids = new ArrayList();
    for (Iterator contents = srcFolder.getContents(); contents.hasNext(); ) {
      ids.add(((Unique)contents.next()).getUniqueId().uniqueString());
    }
    copyItems(ids);
  }

  /**
   * The item needs READ, and this folder needs the permission Role.getItemPermission gives for the
   * item's kind; both checks are skipped when there is no current user.
   */
  public synchronized Folderable copyItem(Folderable item, String newName) throws DataException,com.lansadex.content.security.error.ContentSecurityException
  {
    AccountUser user=getSite().getCurrentUser();
    if(user!=null)
    {
        user.checkPermission(item,Permission.READ);
        user.checkPermission(this,Role.getItemPermission(item));
    }
    
    Folderable theCopy=null;
    boolean isFolder = (item instanceof Folder);
    // contains also matches the folder itself, so copying a folder into itself or into any folder
    // below it is refused.
    if(isFolder && ((Folder)item).contains(this))
    {
        throw new com.lansadex.content.data.error.DataCopyFolderIntoSelfException(((Nameable) item).getName());
    }

    // A copy placed in the item's own folder needs a new name. Example: copying "A" into its own
    // folder without newName names the copy with the CopyOf resource for "A", or with the CopyXofY
    // form when that name is taken.
    boolean duplicate = equals(item.getContainer());
    try {
        theCopy = item.copy();
        if (newName != null)
            ((Nameable)theCopy).setName(newName);
        else if (duplicate)
            ((Nameable)theCopy).setName(createCopyOfName(item));

        TRACE("copy '" + ((Nameable)item).getName() + "' to '" + getName() + "/" + ((Nameable)theCopy).getName() + "'");

        // The copy is saved in this folder before any contents are copied into it.
        theCopy.setContainer(this);
        ((Editable)theCopy).save();
        ((Editable)theCopy).cancel();

        // A folder's contents go through the private copyItems with a fresh CopyState, so no
        // per-item permission checks are made for them.
        if (isFolder) {
          // If copying the contents fails, the half-filled copy is deleted and the error is passed
          // on, wrapped in a DataException when it is of another kind.
          try {
              ((RdbiFolder)theCopy).copyItems(((Folder)item).getContents(), new CopyState());
          }
          catch (Exception e) {
              ((Editable)theCopy).delete();   // prevents zombie folder
              if (e instanceof DataException)
                throw (DataException)e;
              else
                throw new com.lansadex.content.data.error.DataException(e);
          }
        }
    } finally {
        // cancel is called again here whenever a copy was made, whether or not the copy succeeded.
        if(theCopy!=null)
            ((Editable)theCopy).cancel();
    }
    return theCopy;
  }

  /**
   * Takes unique-id strings. Every id is resolved and checked for self-copy and permissions before
   * anything is copied, so such a failure creates nothing.
   */
  public synchronized void copyItems(List itemIds) throws DataException, com.lansadex.content.security.error.ContentSecurityException {
    Folder folder = (Folder) this;
    CopyState copyState = new CopyState();

    Site site = getSite();
    AccountUser user = getSite().getCurrentUser();
    ArrayList items = new ArrayList(itemIds.size());
    for (Iterator iter = itemIds.iterator(); iter.hasNext(); ) {
        String id = (String) iter.next();
        Folderable item = (Folderable) site.getUniqueObject(site.makeUniqueId(id));
        if(item instanceof Folder && ((Folder)item).contains(folder)) {
          throw new DataCopyFolderIntoSelfException(((Folder)item).getName());
      }
        if(user!=null) {
            user.checkPermission(item,Permission.READ);
            user.checkPermission(this,Role.getItemPermission(item));
        }
        items.add(item);
    }

    try {
        // On a DataException, the copies already made for the listed ids are cancelled, unlocked
        // when locked, and deleted; errors in this clean-up are only logged, and the original
        // error is rethrown.
        copyItems(items.iterator(), copyState);
    }
    catch (DataException e) {
        // if oops, delete the copies
        LOG.error("Fatal copy error:", e);

        for (Iterator originals = itemIds.iterator(); originals.hasNext(); ) {
          // copyMap is keyed by the same unique-id strings that were passed in, so each listed
          // original finds its copy, or null if it was never copied; copies nested below a copied
          // folder are not looked up here.
          Editable toDelete = (Editable)copyState.copyMap.get(originals.next());
          try {
              if (toDelete != null) {
                toDelete.cancel();
                try {
                  toDelete.unlock();
                } catch (DataNotLockedException z) {}
                toDelete.delete();
              }
          }
          catch (Exception f) {
              LOG.error(f.getMessage(), f);
          }
        }
        throw e;
    }
  }

  /**
   * The passes run in a fixed order. Folders and selection lists come first, so later passes can
   * place copies in copied folders. Types come next, so items can be built with the copied type.
   * Items and templates follow, and fix-ups run last, when every copy is in copyMap.
   */
  private void copyItems(Iterator items, CopyState copyState) throws DataException, com.lansadex.content.security.error.ContentSecurityException {
    Folder folder = (Folder) this;

    TRACE(" *** COPY PASS 1 (copy and save selection lists and folders) *** ");
    copyPass1(items, folder, copyState);

    // PASS TWO -- Copy content types

    TRACE(" *** COPY PASS 2 (copy content types) *** ");
    for (Iterator copyItems = copyState.typesToCopy.iterator();copyItems.hasNext();){
        RdbiContentType type=(RdbiContentType)copyItems.next();
        ContentType newType=type.copy(copyState);
        Folder oldItemFolder = type.getContainer();
        String folderId = oldItemFolder.getUniqueId().uniqueString();
        // A copy goes into the copy of its original folder when that folder was copied, and
        // otherwise into this folder.
        Folder itemFolder = (Folder)copyState.copyMap.get(folderId);
        if (itemFolder == null)
          itemFolder = folder;
        // Renamed only when the target is the original's own folder, that is, when the original
        // lived in this folder and is copied next to itself.
        if (itemFolder.equals(oldItemFolder))
            newType.setName(createCopyOfName(type));
        newType.setContainer(itemFolder);
        newType.save();
        newType.cancel();
        // Types with an auto-insert item are fixed in pass 4, once the copied item they point to
        // exists.
        ContentItem autoInsertItem=newType.getAutoInsertItem();
        if (autoInsertItem!=null)
            copyState.fixupList.add(newType);
        copyState.copyMap.put(type.getUniqueId().uniqueString(),newType);
    }

    // PASS THREE -- Copy items and templates

    TRACE(" *** COPY PASS 3 (copy items/templates) *** ");
    for (Iterator copyItems = copyState.itemsToCopy.iterator();copyItems.hasNext();)
    {
        Unique unique = (Unique)copyItems.next();
        Folder oldItemFolder = ((Folderable)unique).getContainer();
        String folderId = oldItemFolder.getUniqueId().uniqueString();
        Folder itemFolder = (Folder)copyState.copyMap.get(folderId);
        if (itemFolder == null)
          itemFolder = folder;
        
        if(unique instanceof ContentItem)
        {
                RdbiContentItem item = (RdbiContentItem) unique;
                String id = item.getUniqueId().uniqueString();
                String origTypeId = item.getType().getUniqueId().uniqueString();
                // Null when the item's type was not among the copied types; the plain copy then
                // keeps the original type.
                ContentType newType = (ContentType) copyState.copyMap.get(origTypeId);
                ContentItem newItem;

                // reference properties are fixed in pass four
                if (newType != null)
                    newItem = item.copy(newType);
                else
                    newItem = (ContentItem) item.copy();

                // Mapped before saving, so pass 4 can redirect references to this copy.
                copyState.copyMap.put(id, newItem);

                if (itemFolder.equals(oldItemFolder))
                    newItem.setName(createCopyOfName(item));

                newItem.setContainer(itemFolder);
                copyState.fixupList.add(newItem);
                newItem.save();
                newItem.cancel();
        }
        else if(unique instanceof com.lansadex.content.data.Template)
        {
                Template template=(Template)unique;

                Template newTemplate=(Template)template.copy();

                String id = template.getUniqueId().uniqueString();
                copyState.copyMap.put(id, newTemplate);

                StructuredType templateType=template.getType();
                // A template keeps its original type unless that type was copied in pass 2.
                if(templateType!=null)
                {
                    String origTypeId=templateType.getUniqueId().uniqueString();
                    ContentType newType=(ContentType)copyState.copyMap.get(origTypeId);                    
                    if (newType != null)
                        newTemplate.setType(newType);
                }

                if (itemFolder.equals(oldItemFolder))
                    newTemplate.setName(createCopyOfName(template));

                newTemplate.setContainer(itemFolder);
                // Saved but not cancelled here; pass 4 saves it again with remapped related items
                // and cancels it in its finally block.
                newTemplate.save();

                copyState.fixupList.add(newTemplate);
        }
    }

    // PASS FOUR -- fix item properties; and related publishing items

    TRACE(" *** COPY PASS 4 (fix item and collection properties; and related publishing items) *** ");
    for (Iterator fixupItems = copyState.fixupList.iterator(); fixupItems.hasNext(); ) {
        Object toFix = fixupItems.next();
        if(toFix instanceof ContentItem) {
          ContentItem item = (ContentItem)toFix;
          DataEditor editor = null;
          // Property positions match value indexes, so index i reads and writes the value of
          // property i.
          List propertyList = ((ContentType)item.getType()).getPropertyList();
          int size = propertyList.size();
          for (int i = 0; i < size; i++)
          {
              StructuredType.Property property = (StructuredType.Property)propertyList.get(i);
              String typeKey = property.getPropertyType().getTypeKey();
              // Only reference and collection properties are touched; all other values stay as
              // copied.
              if (typeKey.equals("type.reference"))
              {
                  ContentItem ref = (ContentItem)item.getPropertyValue(i);
                  if (ref != null)
                  {
                      // The editor is opened before the first change and saved once after all
                      // properties, so an item without references is not saved again.
                      if (editor == null)
                          editor = new DataEditor(item);
                      String refId = null;
                      try {
                          refId = ref.getUniqueId().uniqueString();
                          // A reference to something outside the copy keeps pointing at the
                          // original; one whose id can no longer be read is cleared.
                          ContentItem newRef = (ContentItem)copyState.copyMap.get(refId);
                          if (newRef != null)
                              item.setPropertyValue(i, newRef);
                      }
                      catch (DataNotFoundException e) {
                          item.setPropertyValue(i, null);
                      }
                  }
              }
              else if (typeKey.equals("type.collection"))
              {
                  Collection collection = (Collection)item.getPropertyValue(i);
                  ArrayList newCollection = null;
                  if (collection != null)
                  {
                      if (editor == null)
                          editor = new DataEditor(item);
                      // Example: a collection [X, Y] where X was copied to X' and Y was not
                      // becomes [X', Y]; an element whose id cannot be read is dropped.
                      newCollection = new ArrayList();
                      for (Iterator iter = collection.iterator(); iter.hasNext(); )
                      {
                          ContentItem ref = (ContentItem)iter.next();
                          String refId = null;
                          try {
                            refId = ref.getUniqueId().uniqueString();
                          }
                          catch (DataNotFoundException e) {
                            continue;
                          }

                          ContentItem newRef = (ContentItem)copyState.copyMap.get(refId);

                          if (newRef != null)
                              ref = newRef;

                          newCollection.add(ref);
                      }
                      item.setPropertyValue(i, newCollection);
                  }
              }
          }
          // A failed save is logged and rethrown, which ends the copy; close runs either way.
          if (editor != null) {
              try {
                  editor.save();
              }
              catch (DataException e) {
                  LOG.error("Fatal copy error: ", e);
                  throw e;
              }
              finally {
                  editor.close();
              }
          }
        }
        else if (toFix instanceof Template) {
          Template template = (Template)toFix;
          Set relatedItems = template.getRelatedItems();
          try {
              // Non-item entries such as path strings are kept as they are; item entries are
              // swapped for their copies when copies exist.
              if (relatedItems != null) {
                HashSet newRelatedItems = new HashSet(relatedItems.size());
                for (Iterator iter = relatedItems.iterator(); iter.hasNext(); ) {
                  Object ref = iter.next();
                  if (ref instanceof ContentItem) {
                      String refId = null;
                      try {
                        refId = ((ContentItem)ref).getUniqueId().uniqueString();
                      }
                      catch (DataNotFoundException e) {
                        continue;
                      }
                      ContentItem newRef = (ContentItem)copyState.copyMap.get(refId);
                      if (newRef != null)
                        ref = newRef;
                  }
                  newRelatedItems.add(ref);

                }
                template.setRelatedItems(newRelatedItems);
                template.save();
              }
          }
          catch (DataException e) {
              LOG.error("Fatal copy error: ", e);
              throw e;
          }
          finally {
              // Also ends the edit left open since pass 3, even when the template had no related
              // items.
              template.cancel();
          }
        }
        else if (toFix instanceof ContentType) {
            ContentType type=(ContentType)toFix;
            ContentItem autoInsertItem=type.getAutoInsertItem();
            // Types reach fixupList only when getAutoInsertItem returned an item in pass 2.
            String refId = autoInsertItem.getUniqueId().uniqueString();
            ContentItem newAutoInsertItem = (ContentItem)copyState.copyMap.get(refId);
            if(newAutoInsertItem!=null) {
              StructuredType.Property property=type.getAutoInsertProperty();
              ContentType insertType=(ContentType) autoInsertItem.getType();
              // The list index is looked up again by the property's UUID in the inserted item's
              // type, and the type is pointed at the copied item under a DataEditor.
              int listIndex=insertType.getPropertyIndex(property.getUUID());
              DataEditor editor = new DataEditor(type);
              try {
                type.setAutoInsertList(newAutoInsertItem,listIndex);
                editor.save();
              }finally{
                editor.close();
              }
            }
        }
    }
  }

  // copy folders and selection lists to the folder; content types and other items are queued in typesToCopy and itemsToCopy
  private void copyPass1(Iterator items, Folder folder, CopyState copyState) throws DataException, com.lansadex.content.security.error.ContentSecurityException {

    // Works depth first: each folder copy is saved and put in copyMap before its contents are
    // visited, so content types and items found below it can later be placed in that copy.
    for (Iterator i = items; i.hasNext(); ) {
        Object item = i.next();
        if (item instanceof SelectionList) {
          SelectionList list = (SelectionList)item;
          String id = list.getUniqueId().uniqueString();
          SelectionList newList = (SelectionList)list.copy();
          // Only top-level entries can share a folder with their original; inside a copied folder
          // the target is the new copy, so nested names stay unchanged.
          if (list.getContainer().equals(folder))
            newList.setName(createCopyOfName(list));
          newList.setContainer(folder);
          newList.save();
          newList.cancel();
          copyState.copyMap.put(id, newList);
        }
        else if (item instanceof Folder) {
          Folder newFolder = (Folder)((Folder)item).copy();
          String id = ((Unique)item).getUniqueId().uniqueString();

          if (((Folder)item).getContainer().equals(folder))
            newFolder.setName(createCopyOfName(item));

          newFolder.setContainer(folder);
          newFolder.save();
          newFolder.cancel();
          copyState.copyMap.put(id, newFolder);

          copyPass1(((Folder)item).getContents(), newFolder, copyState);
        }
        else if (item instanceof ContentType)
            copyState.typesToCopy.add(item);
        else
            copyState.itemsToCopy.add(item);
    }
  }

  /**
   * Picks a free name for a copy among the same-class siblings of the original. It starts from the
   * CopyOf text for the name; whenever a sibling already has the current candidate, it switches to
   * CopyXofY with a counter rising from 2, skipping names of siblings already seen.
   */
  private static String createCopyOfName(Object item) throws DataException
  {
      FolderElementSelectorByClass selector = new FolderElementSelectorByClass(item.getClass());
      Iterator iter = ((Folderable) item).getContainer().getContentsSelected(selector);
      HashSet names = new HashSet();
      String name = ((Nameable) item).getName();
      String copyOfName = StringResource.get("CopyOf", name);
      int copyCount = 2;

      while (iter.hasNext())
      {
          Object obj = iter.next();
          String name2 = ((Nameable) obj).getName();
          // Example: siblings A and CopyOf(A). Meeting CopyOf(A) turns the candidate into
          // CopyXofY(2, A); if a later sibling has that name, CopyXofY(3, A) is tried, and so on.
          if (name2.equals(copyOfName))
          {
              Object[] params = new Object[] { new Integer(copyCount), name };
              do
              {
                  copyOfName = StringResource.get("CopyXofY", params);
                  // copyCount moves past every number tried, so a later match continues from where
                  // this loop stopped.
                  params[0] = new Integer(++copyCount);
              }
              while (names.contains(copyOfName));
          }
          names.add(name2);
      }

      return copyOfName;
  }

  /**
   * Prefixes each message with "Copy: " and logs at debug level, and only when DEBUG is set.
   */
  public static void  TRACE(String text)
  { if (DEBUG) LOG.debug("Copy: " + text); }


  /**
   * Subclass of RdbiDirectoryClass for folders: createObject makes a fresh unsaved folder with a
   * new id, while getObject wraps a row that has already been read, with hasRep true.
   */
  public static class DirectoryClass extends RdbiDirectoryClass
  {
    /**
     * Reports Folder as the interface that the objects built by this class implement.
     */
    public Class getInterface()
    { return Folder.class; }

    public RdbiDirectoryObject createObject(RdbiSiteRep siteRep) throws com.lansadex.content.data.error.DataException
    {
      return new RdbiFolder(siteRep);
    }

    public RdbiDirectoryObject getObject(RdbiSiteRep siteRep, DbDirectoryContent content) throws com.lansadex.content.data.error.DataException
    {
      return new RdbiFolder(siteRep, true, (DbFolder) content);
    }
  }
}
