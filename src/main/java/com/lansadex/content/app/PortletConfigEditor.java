package com.lansadex.content.app;

import com.lansadex.content.ContentException;
import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.ContentSystem;
import com.lansadex.content.DoesNotExistException;
import com.lansadex.content.StringResource;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.ContentType;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.FolderElementSelector;
import com.lansadex.content.data.FolderElementSelectorByClass;
import com.lansadex.content.data.Folderable;
import com.lansadex.content.data.Nameable;
import com.lansadex.content.data.PortletConfig;
import com.lansadex.content.data.PortletToolbox;
import com.lansadex.content.data.Publishable;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.Template;
import com.lansadex.content.data.TemplateSelectorByType;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataLockedException;
import com.lansadex.content.security.error.ContentSecurityException;
import com.lansadex.content.util.portal.PortletId;

import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * This implementation of the Editor provides the basic UI for creating and
 * modifying portlet configurations.
 * <br><br>
 *
 * A <em>PortletConfig</em> object is managed as the <em>data</em> object. This
 * object is supplied by the PortletToolbox, which
 * is held by the Site. See  {@link com.lansadex.content.data.PortletToolbox} and
 * {@link com.lansadex.content.data.PortletConfig}
 * for the basic properties of a PortletConfig.
 * <br><br>
 *
 * In addition, a <em>PortletConfigEdits</em> object is managed as
 * the <em>edits</em> object for the editor. These two objects are managed so as to implement
 * the semantics of the data/edit model of the {@link com.lansadex.content.app.Editor}
 * base class.
 * <br><br>
 *
 * @see Editor
 * @see #getEdits
 * @see #saveEdits
 * @see #cancelEdits
 * @see #getData
 * @see #updateEdits
 * @see PortletConfig
 * @see PortletConfigEdits
 */
public class PortletConfigEditor extends Editor
{
  /**
   * The locally maintained toolbox called <em>toolbox</em>
   * used to create portlet configurations.
   *
   * @see PortletToolbox
   */
  private final PortletToolbox toolbox = getSite().getPortletToolbox();

  /**
   * The managed edits object used for portlet config modifications
   * and the save operation.
   *
   * @see PortletConfigEdits
   */
  protected PortletConfigEdits edits;

  private static final String EDITOR_CONFIG = "PortletEditorConfig";
  /**
   * String for the default object comments
   */
  public static final String DEFAULT_OBJECT_COMMENTS = "";

  /**
   * Reason code (10) indicating that the data is locked by the
   * current user
   */
  public static final int REASON_INUSE_BYSELF = 10;

  /**
   * Creates and returns a new editor for a new portlet. No object is
   * initially specified for the portlet.
   *
   * @param session       the session
   * @param id      	    the portlet id
   * @exception           DataException on unrecoverable errors.
   */
  public PortletConfigEditor(Session session, PortletId id)
    throws DataException, ContentSecurityException
  {
    super(session);
    data = toolbox.createPortletConfig(id);
    initializeEdits();
  }

  /**
   * Creates and returns an editor for an already-existing portlet config.
   *
   * @param session       the session
   * @param o         	    a <em>PortletConfig</em> object
   * @exception           DataException on unrecoverable errors.
   *
   * @see PortletConfig
   */
  public PortletConfigEditor(Session session, PortletConfig o)
    throws DataException, DoesNotExistException
  {
    super(session);
    // A portlet config that cannot be placed in edit mode still gets an editor; the outcome shows
    // only through the reason code and message.
    data = (PortletConfig)getUniqueObject(o);
    editMode();
    initializeEdits();
  }


  /**
   * Places the portlet config in an editable state. Returns <em>true</em> on
   * success; otherwise returns <em>false</em> and, if the data is locked, sets
   * the most recent reason code and message. Error codes may be verified at any time using the
   * <em>getReasonCode()</em> and <em>getReasonMessage()</em>.
   *
   * @see PortletConfig
   * @see Editor
   * @see #unlock
   *
   * @return				true if the data was placed in edit mode
   */
  private boolean editMode()
  {
    try
    {
      data.edit();
      return true;
    }
    catch (DataLockedException e)
    {
      // The code is reset first so a lock held by another user leaves 0 rather than a stale value;
      // only the "DataLockedSelf" reason maps to REASON_INUSE_BYSELF.
      reasonCode = 0;
      reasonMessage = e.getMessage();
      if (e.getReason().equals("DataLockedSelf"))
        reasonCode = REASON_INUSE_BYSELF;
    }
    catch (ContentException e)
    {}
    return false;
  }

  /**
   * Attempts to remove stale lock placed by myself
   *
   * @see Editor
   * @see #editMode
   */
  public void unlock()
  {
    try
    {
      data.unlock();
      // The edit state is taken again after the stale lock is released; its result and any new
      // reason code are kept on the editor rather than returned.
      editMode();
    }
    catch (DataException ce)
    {
      ContentSystem.debug.println("Error unlocking item:" + ce);
    }
  }

  /**
   * This method is called to initialize a new instance of
   * <em>edits</em>.
   *
   */
  void initializeEdits() throws DataException
  {
    initializeEdits(new PortletConfigEdits());
  }

  /**
   * This method is called to initialize a specified instance of
   * <em>edits</em>.
   *
   * @param edits                   the PortletConfigEdits object to be initialized
   */
  void initializeEdits(PortletConfigEdits edits) throws DataException
  {
    this.edits = edits;
    PortletConfig portletConfig = (PortletConfig)data;
    this.edits.enableCommunityConfig = portletConfig.isCommunityConfigEnabled();
    this.edits.folder = portletConfig.getFolder();
    this.edits.item = portletConfig.getItem();
    this.edits.editorConfig = getPortletEditorConfiguration();
  }

  /**
   * Returns a clone of the current managed PortletConfigEdits object.
   * Modifications to the returned object take effect when it is passed
   * to the <em>updateEdits</em> method.
   *
   * @see PortletConfigEdits
   * @see #updateEdits
   */
  public synchronized PortletConfigEdits getEdits()
  {
    // Callers get an independent copy, so their changes stay out of the managed edits until
    // updateEdits is called.
    return (PortletConfigEdits)edits.clone();
  }

  /**
   * Updates the state of this editor using a clone of the given
   * <em>PortletConfigEdits</em> object.
   *
   * @see #getEdits
   * @see #cancelEdits
   * @see #saveEdits
   * @see PortletConfigEdits
   */
  public synchronized void updateEdits(PortletConfigEdits o)
  {
    edits = (PortletConfigEdits)o.clone();
  }

  /**
   * Cancels the current editing session, throwing away any edits
   * made since the last save operation.
   *
   * @see PortletConfigEdits
   * @see #saveEdits
   * @see #updateEdits
   * @see #initializeEdits
   */
  public synchronized void cancelEdits() throws DataException
  {
    initializeEdits();
  }

  /**
   * Saves the current portlet config modifications. The portlet config is modified
   * with the current,
   * committed <em>edits</em> and then saved.
   *
   * @see PortletConfigEdits
   */
  public synchronized void saveEdits() throws DataException
  {
    // Checked before any setter runs, so a refused save leaves the stored config unchanged.
    confirmEditing();

    PortletConfig portletConfig = (PortletConfig)data;
    portletConfig.enableCommunityConfig(edits.enableCommunityConfig);
    portletConfig.setFolder(edits.folder);
    portletConfig.setItem(edits.item);
    // The editor configuration is stored as a keyed attribute of the config and written by the
    // same save().
    setPortletEditorConfiguration(portletConfig, edits.editorConfig);
    save();
  }

  /**
   * Sets the primary object of the Portlet.
   *
   * @param o   the Publishable object to assign as the portlet object
   * @return		<tt>true</tt> if the item differs from the previous one
   */
  public synchronized boolean setItem(Publishable o)
  {
    boolean rc;
    try
    {
      // A failed id comparison counts as a change, so callers may refresh when it was not strictly
      // needed.
      rc = edits.item == null || !edits.item.equalIds(o);
    }
    catch (DataException e)
    {
      rc = true;
    }
    edits.item = o;
    return rc;
  }

  /**
   * Sets the security folder to be associated with the portlet
   *
   * @param o   a valid Folder object to assign as the security folder
   * @return		<tt>true</tt> if the folder differs from the previous one
   */
  public synchronized boolean setSecurityFolder(Folder o)
  {
    Folder securityFolder = edits.editorConfig.getSecurityFolder();
    boolean rc;
    try
    {
      // A null previous folder or a failed comparison counts as a change.
      rc = securityFolder == null || !securityFolder.equalIds(o);
    }
    catch (DataException e)
    {
      rc = true;
    }
    edits.editorConfig.setSecurityFolder(o);
    return rc;
  }

  /**
   * Sets the workflow folder to be associated with the portlet
   *
   * @param o   a valid Folder object to assign as the workflow folder
   * @return		<tt>true</tt> if the folder differs from the previous one
   */
  public synchronized boolean setWorkflowFolder(Folder o)
  {
    Folder workflowFolder = edits.editorConfig.getWorkflowFolder();
    boolean rc;
    try
    {
      rc = workflowFolder == null || !workflowFolder.equalIds(o);
    }
    catch (DataException e)
    {
      rc = true;
    }
    edits.editorConfig.setWorkflowFolder(o);
    return rc;
  }

  /**
   * Returns a URL for previewing the portlet's item, or null if the
   * item is not publishable.
   *
   * @return		a preview URL string or null
   */
  public synchronized String doPreview()
    throws ContentException
  {
    String rc = null;
    // edits.item must be set before this is called; a null item throws rather than returning null.
    if (edits.item.isPublishable())
    {
      rc = edits.item.preview(ContentSystem.out).toString();
    }
    return rc;
  }

  public PortletId getPortletId()
  {
    return ((PortletConfig)data).getPortletId();
  }

  public PortletEditorConfiguration getPortletEditorConfiguration()
  {
    PortletEditorConfiguration editorConfig = null;
    try
    {
      editorConfig = getPortletEditorConfiguration((PortletConfig)data);
    }
    catch(DataException e)
    {
      // Wraps the checked exception, so a read failure surfaces as a runtime exception and is lost
      // from the signature.
      throw new ContentRuntimeException("com.lansadex.content.app.PortletConfigEditor: Error retrieving Portlet Editor Configuration");
    }
    return editorConfig;
  }

  public static PortletEditorConfiguration getPortletEditorConfiguration(PortletConfig portletConfig) throws DataException
  {
    // A config that has never been saved with editor settings gets a fresh default, so callers
    // never receive null.
    PortletEditorConfiguration editorConfig = (PortletEditorConfiguration) portletConfig.getKeyedAttribute(EDITOR_CONFIG);
    if (editorConfig == null)
      editorConfig =  new PortletEditorConfiguration();
    return editorConfig;
  }

  public static void setPortletEditorConfiguration(PortletConfig portletConfig, PortletEditorConfiguration editorConfig) throws DataException
  {
    portletConfig.setKeyedAttribute(EDITOR_CONFIG, editorConfig);
  }

  public synchronized void createNewObjectGroup()
  {

    List objectGroups = edits.editorConfig.getObjectGroups();
    objectGroups.add(new PortletEditorConfiguration.ObjectGroup(StringResource.get("PackageDefaultGroupName")));
  }

  private int moveToTop(List itemList, int index)
  {
    // The element is removed before it is inserted at the head, so the other elements shift down
    // by one and the list size never changes.
    itemList.add(0, itemList.remove(index));
    return 0;
  }

  public synchronized int moveObjectGroupToTop(int groupIndex)
  {
    return moveToTop(edits.editorConfig.getObjectGroups(), groupIndex);
  }

  public synchronized int movePortletObjectToTop(int groupIndex, int objectIndex)
  {
    return moveToTop(getObjectList(groupIndex), objectIndex);
  }

  private int moveUp(List itemList, int index)
  {
    // Clamps at 0, so moving the top element up leaves it in place and returns 0; otherwise index
    // 2 becomes 1.
    int newIndex = Math.max(0, index - 1);
    itemList.add(newIndex, itemList.remove(index));
    return newIndex;
  }

  public synchronized int moveObjectGroupUp(int groupIndex)
  {
    return moveUp(edits.editorConfig.getObjectGroups(), groupIndex);
  }

  public synchronized int movePortletObjectUp(int groupIndex, int objectIndex)
  {
    return moveUp(getObjectList(groupIndex), objectIndex);
  }

  private int moveDown(List itemList, int index)
  {
    // Clamps to the last index, so the bottom element stays where it is; on a list of 4, index 1
    // moves to 2 and index 3 stays at 3.
    int newIndex = Math.min(index + 1, itemList.size() - 1);
    itemList.add(newIndex, itemList.remove(index));
    return newIndex;
  }

  public synchronized int moveObjectGroupDown(int groupIndex)
  {
    return moveDown(edits.editorConfig.getObjectGroups(), groupIndex);
  }

  public synchronized int movePortletObjectDown(int groupIndex, int objectIndex)
  {
    return moveDown(getObjectList(groupIndex), objectIndex);
  }


  private int moveToBottom(List itemList, int index)
  {
    // The target is computed before the remove, so the last index is taken while the element is
    // still in the list; with 4 elements, index 1 is removed and then inserted at index 3, the new
    // end.
    int newIndex = itemList.size() - 1;
    itemList.add(newIndex, itemList.remove(index));
    return newIndex;
  }

  public synchronized int moveObjectGroupToBottom(int groupIndex)
  {
    return moveToBottom(edits.editorConfig.getObjectGroups(), groupIndex);
  }

  public synchronized int movePortletObjectToBottom(int groupIndex, int objectIndex)
  {
    return moveToBottom(getObjectList(groupIndex), objectIndex);
  }

  private List getObjectList(int groupIndex)
  {
    PortletEditorConfiguration.ObjectGroup objectGroup =
            (PortletEditorConfiguration.ObjectGroup) edits.editorConfig.getObjectGroups().get(groupIndex);
    return objectGroup.getPortletObjects();
  }

  public synchronized void addPortletObjects(int groupIndex, String objectIds) throws DataException
  {
    PortletEditorConfiguration.ObjectGroup objectGroup =
            (PortletEditorConfiguration.ObjectGroup) edits.editorConfig.getObjectGroups().get(groupIndex);
    Site site = session.getSite();
    StringTokenizer st = new StringTokenizer(objectIds, ";");
    while(st.hasMoreTokens())
    {
      String objectId = st.nextToken();
      // Ids are separated by ";"; empty tokens are skipped, and a failure on one id stops the loop
      // with the earlier ids already added.
      Folderable folderable = (Folderable) site.getUniqueObject(site.makeUniqueId(objectId));
      objectGroup.addPortletObject(folderable, DEFAULT_OBJECT_COMMENTS);
    }
  }

  public synchronized void setObjectGroupName(int groupIndex, String groupName)
  {
    PortletEditorConfiguration.ObjectGroup group = (PortletEditorConfiguration.ObjectGroup)
            edits.editorConfig.getObjectGroups().get(groupIndex);
    group.setName(groupName);
  }

  public synchronized void setInlineEditing(int groupIndex, int objectIndex, boolean editInline)
  {
    edits.editorConfig.getPortletObject(groupIndex, objectIndex).setEditInline(editInline);
  }

  public synchronized void removeObjectGroup(int groupIndex)
  {
    edits.editorConfig.getObjectGroups().remove(groupIndex);
  }

  public synchronized void removePortletObject(int groupIndex, int objectIndex)
  {
    PortletEditorConfiguration.ObjectGroup selGroup =
      (PortletEditorConfiguration.ObjectGroup)edits.editorConfig.getObjectGroups().get(groupIndex);
    selGroup.getPortletObjects().remove(objectIndex);
  }

  public synchronized void populatePortletObjects() throws DataException
  {
    // Rebuilds every group from scratch, which discards names, comments and inline flags set
    // earlier; the item's group always comes first.
    edits.editorConfig.getObjectGroups().clear();

    PortletEditorConfiguration.ObjectGroup piGroup =
            new PortletEditorConfiguration.ObjectGroup(edits.item.getName());
    piGroup.addPortletObject((Folderable) edits.item, DEFAULT_OBJECT_COMMENTS);
    addAssociatedObjects(piGroup, (Folderable) edits.item);
    edits.editorConfig.getObjectGroups().add(piGroup);

    if (edits.folder != null)
    {
      // The class literals are resolved once and cached in static fields; the four passes run in
      // this order, so content items claim their types and templates before those are offered
      // their own groups.
      addObjectGroupsSelected(edits.folder, new FolderElementSelectorByClass(
              contentItemClass == null ?
                      contentItemClass = loadClass("com.lansadex.content.data.ContentItem") : contentItemClass));
      addObjectGroupsSelected(edits.folder, new FolderElementSelectorByClass(
              contentTypeClass == null ?
                      contentTypeClass = loadClass("com.lansadex.content.data.ContentType") : contentTypeClass));
      addObjectGroupsSelected(edits.folder, new FolderElementSelectorByClass(
              templateClass == null ?
                      templateClass = loadClass("com.lansadex.content.data.Template") : templateClass));
      addObjectGroupsSelected(edits.folder, new FolderElementSelectorByClass(
              selectionListClass == null ?
                      selectionListClass = loadClass("com.lansadex.content.data.SelectionList") : selectionListClass));
    }
  }

  private void addObjectGroupsSelected(Folder folder, FolderElementSelector objectSelector)
  	throws DataException
  {
    Iterator iter = folder.getContentsSelected(objectSelector);
    while (iter.hasNext())
    {
      Folderable folderable = (Folderable) iter.next();
      // Objects already placed, including those pulled in as associated objects of an earlier
      // group, are skipped, so each object appears in at most one group.
      if (!edits.editorConfig.containsPortletObject(folderable))
      {
        PortletEditorConfiguration.ObjectGroup newGroup =
                new PortletEditorConfiguration.ObjectGroup(((Nameable) folderable).getName());
        newGroup.addPortletObject(folderable, DEFAULT_OBJECT_COMMENTS);
        addAssociatedObjects(newGroup, folderable);
        edits.editorConfig.getObjectGroups().add(newGroup);
      }
    }
    // Recursion into subfolders happens after this folder's own matches, so groups appear in
    // depth-first order with parents' objects ahead of their subfolders' objects.
    FolderElementSelector folderSelector = new FolderElementSelectorByClass(
            folderClass == null ? folderClass = loadClass("com.lansadex.content.data.Folder") : folderClass);
    iter = folder.getContentsSelected(folderSelector);
    while (iter.hasNext())
    {
      Folder subFolder = (Folder) iter.next();
      addObjectGroupsSelected(subFolder, objectSelector);
    }
  }

  private void addAssociatedObjects(PortletEditorConfiguration.ObjectGroup objectGroup, Folderable folderable)
  	throws DataException
  {
    if (folderable instanceof ContentItem)
    {
      ContentItem contentItem = (ContentItem) folderable;

      ContentType contentType = contentItem.getContentType();
      // System content types are left out of the item's group, while templates for the type are
      // added either way.
      if (!contentType.isSystemType())
      {
        addToObjectGroupIfNew(objectGroup, contentType);
      }
      TemplateSelectorByType selector = new TemplateSelectorByType(contentItem.getContentType());
      Iterator templates = contentItem.getSite().getTemplateToolbox().getTemplatesSelected(selector);
      while (templates.hasNext())
      {
        addToObjectGroupIfNew(objectGroup, (Template) templates.next());
      }
    }
    else if (folderable instanceof ContentType)
    {
      ContentType contentType = (ContentType) folderable;
      TemplateSelectorByType selector = new TemplateSelectorByType(contentType);
      Iterator templates = contentType.getSite().getTemplateToolbox().getTemplatesSelected(selector);
      while (templates.hasNext())
      {
        addToObjectGroupIfNew(objectGroup, (Template) templates.next());
      }
    }
  }

  private void addToObjectGroupIfNew(PortletEditorConfiguration.ObjectGroup objectGroup, Folderable folderable)
  {
    if (!edits.editorConfig.containsPortletObject(folderable))
    {
      objectGroup.addPortletObject(folderable, DEFAULT_OBJECT_COMMENTS);
    }
  }

  static Class loadClass(String name) {
    try {
      // Rethrown as an Error because these names are fixed classes that must be present at
      // runtime.
      return Class.forName(name);
    } catch( ClassNotFoundException e ) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  static Class contentItemClass;
  static Class contentTypeClass;
  static Class templateClass;
  static Class selectionListClass;
  static Class folderClass;
}
