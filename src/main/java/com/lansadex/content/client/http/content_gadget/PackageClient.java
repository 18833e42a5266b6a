/*
 * Drives the HTTP editing flow for a package portlet configuration through the template methods of
 * PortletEditorConfigurationClient. The nested factory resolves the portlet id, loads the config
 * or starts a new one when none exists, and wraps a PackageConfigEditor in a client. updateState
 * copies per-folder role mappings from posted parameters into the edits, executeActions handles
 * finish and parent-folder actions, and updatePage turns the edits into a PackagePage. The shared
 * state is the editor's PackageConfigEdits, above all its folder map of Folder to
 * PortalAccessRoleMap or null; setPortletFolder rebuilds that map from a folder tree, and the
 * other steps read or rewrite it through getPackageEdits and updateEdits.
 */
package com.lansadex.content.client.http.content_gadget;

import com.lansadex.content.ContentException;
import com.lansadex.content.ContentSystem;
import com.lansadex.content.DoesNotExistException;
import com.lansadex.content.StringResource;
import com.lansadex.content.app.PackageConfigEditor;
import com.lansadex.content.app.PackageConfigEdits;
import com.lansadex.content.app.Session;
import com.lansadex.content.client.http.HttpClient;
import com.lansadex.content.client.http.HttpPage;
import com.lansadex.content.client.http.PortalClient;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.FolderElementSelector;
import com.lansadex.content.data.FolderElementSelectorByClass;
import com.lansadex.content.data.PortletConfig;
import com.lansadex.content.data.PortletToolbox;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataPortletNotFoundException;
import com.lansadex.content.security.ContentSecurityManager;
import com.lansadex.content.security.Permission;
import com.lansadex.content.security.PortalAccessRoleMap;
import com.lansadex.content.security.Role;
import com.lansadex.content.security.error.ContentSecurityException;
import com.lansadex.content.util.portal.PortletTemplateId;
import com.lansadex.remote.portlet.IPortletContext;
import com.lansadex.remote.portlet.IPortletRequest;
import com.lansadex.remote.portlet.IPortletResponse;
import com.lansadex.remote.portlet.PortletContextFactory;
import com.lansadex.remote.portlet.SettingType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PackageClient extends PortletEditorConfigurationClient {
  
  //members
  private List roles;

  //statics
  protected static final PackageClientFactory factory = new PackageClientFactory();
  /**
   * Matches only Folder children, so getPackageFolders descends into subfolders and ignores any
   * other folder contents.
   */
  private static FolderElementSelector folderSelector = 
    new FolderElementSelectorByClass(Folder.class);
  public static PackagePage getPackagePage(HttpServletRequest request,
                                           HttpServletResponse response){
    // The cast holds because this factory yields PackagePage objects both from updatePage and from
    // createHttpPage.
    PackagePage pp = (PackagePage)PortalClient.getHttpPage(factory,request,response);
    return pp;
  }
  
  //constructor
  public PackageClient(PackageConfigEditor editor) throws DataException {
    super(editor);
    // Skip the first role and keep the rest in reverse order.
    List roles = Role.getAll();
    // subList is a view over the list Role.getAll returned, so the reverse below also reorders
    // those elements in that list; an empty list makes subList(1, 0) throw
    // IndexOutOfBoundsException. Example: [A, B, C, D] becomes [D, C, B].
    this.roles = roles.subList(1, roles.size());
    Collections.reverse(this.roles);
  }

  //override template methods
  protected boolean updateState(HttpServletRequest request,
                                HttpServletResponse response){
    // Stops if the base class rejects the request; when the editor is not editing, posted mappings
    // are ignored but the request still goes on.
    if(!super.updateState(request,response))
      return false;
    
    if(!editor.amEditing())
      return true;

    //Read the folders map
    PackageConfigEdits edits = 
      ((PackageConfigEditor)editor).getPackageEdits(); 
    Map folderMap = edits.packageSettings.getFolderMap();

    Iterator iter = folderMap.keySet().iterator();
    while(iter.hasNext()) {
      Folder folder = (Folder) iter.next();
      try {
        String id = folder.getUniqueId().uniqueString();
        // Each folder already in the map is matched to its parameters by its unique id string, for
        // example folder_<id>_performMapping.
        String performMappingString = request.getParameter("folder_"+id+"_performMapping");
        //no mapping posted for this folder, leave it unchanged
        if(performMappingString==null)
            continue;
        PortalAccessRoleMap pa = null;
        // Any value other than false, in any case, builds a fresh role map; false stores null,
        // removing that folder's mapping.
        if(!performMappingString.equalsIgnoreCase("false")) {            
            pa = new PortalAccessRoleMap(((PackageConfigEditor)editor).getPortletId());
            String pref = "folder_"+id+"_portalPerm_";
            int permval = 0;
            // permval grows as a cumulative bit mask, so the four parameters read end in 1, 3, 7
            // and 15. A missing or empty one leaves that level unset, and a non-numeric one throws
            // NumberFormatException, which the DataException catch does not handle.
            for(int i=0;i<4;i++) {
                permval |= (1<<i);
                String str = request.getParameter(pref+permval);
                if(str==null || str.equals(""))
                    continue;
                pa.setRole(permval,Integer.parseInt(str));
            }
        }
        // The key is already in the map, so this only replaces its value and the set of folders
        // stays the same.
        folderMap.put(folder,pa);
      } catch (DataException e) {
        // A folder whose id cannot be read is logged and skipped; the remaining folders are still
        // processed.
        e.printStackTrace(ContentSystem.err);
      }
    }
    edits.packageSettings.setFolderMap(folderMap);

    ((PackageConfigEditor)editor).updateEdits(edits); 

    return true;
  }

  protected boolean executeActions(HttpServletRequest request,
                                   HttpServletResponse response){
    String param;
    Folder folder;
    IPortletContext portletContext;
    IPortletResponse portletResponse;

    try {
      // Errors from any action are caught below and turned into a page message; the method returns
      // true whether or not the action succeeded.
      int action = HttpClient.getActionId(request);
      Site site = session.getSite();

      switch (action) {
        
      case ACTION_CLEAR_PORTLET_PARENT_FOLDER:
        ((PackageConfigEditor)editor).setPortletParentFolder(null);
        break;
        
      case ACTION_FINISH:
        portletContext = PortletContextFactory.createPortletContext(request,response);
        // Only a config being created has its UUID stored, in the portlet's Admin setting
        // PCSPackagePortletConfigUUID, and this happens before saveEdits runs.
        if (editor.editingNew()) {
          portletResponse = portletContext.getResponse();
          portletResponse.setSettingValue(SettingType.Admin,
              "PCSPackagePortletConfigUUID", 
              editor.getUUID());
        }
        ((PackageConfigEditor)editor).saveEdits();
        
        // close runs only after saveEdits returns; if saving throws, the client stays open and the
        // error becomes the message.
        this.close();
        break;
      
      case ACTION_SET_PORTLET_PARENT_FOLDER: {
        param = request.getParameter("param0");
        // param0 carries a folder's unique id string, which the site turns back into the object.
        folder = (Folder)site.getUniqueObject(site.makeUniqueId(param));
        ((PackageConfigEditor)editor).setPortletParentFolder(folder);
        break;
      }
      
      default:
        super.executeActions(request,response);
      }
      
    } catch (ContentException e) {
      // Exceptions with a user message show that text; the rest are printed and replaced by the
      // generic HttpClientGeneralFailure string.
      if(e.hasUserMessage()){
        message = e.getMessage();
      }
      else {
        e.printStackTrace();
        message = StringResource.get("HttpClientGeneralFailure");    
      }
      messageType = 1;    
    }
          
    return true;
  }
  
  protected boolean updatePage() {
    // A new page is built on each call and stored in this.page only after the base class accepts
    // it.
    PackagePage page = new PackagePage(this);
    if (!super.updatePage(page)) {
      return false;
    }
    
    PackageConfigEdits edits = ((PackageConfigEditor)editor).getPackageEdits();
    
    try {
      Folder portletParentFolder = edits.packageSettings.getPortletParentFolder();
      // With no parent folder the page keeps its empty-string defaults for path, name and id; the
      // path uses backslash separators.
      if (portletParentFolder != null) {
        page.portletParentFolderPath = portletParentFolder.getPath("\\");
        page.portletParentFolderName = portletParentFolder.getName();
        page.portletParentFolderId = portletParentFolder.getUniqueId().uniqueString();
      }
      if (edits.folder != null) {
        // Security fields are computed only when the edits have a folder, otherwise the page keeps
        // its defaults. The ACL flag is true only when the folder's ACL map has this portlet's id
        // as a key.
        page.canEditFolderSecurity = session.getSite().getCurrentUser().hasPermission(edits.folder, Permission.SECTION_ROLES);
        Map acl = ContentSecurityManager.getACL(edits.folder);
        page.isTemplateInFolderACL = acl != null &&
          acl.containsKey(((PackageConfigEditor)editor).getPortletId());
      }
        
      Map folderMap=edits.packageSettings.getFolderMap();
      page.packageFolders = new ArrayList(folderMap.size());
      Iterator iter = folderMap.keySet().iterator();
      while(iter.hasNext()) {
        Folder f = (Folder) iter.next();
        // One FolderUiItem per folder in the map, with a null role map for folders that have no
        // mapping.
        page.packageFolders.add(new FolderUiItem(f,(PortalAccessRoleMap)folderMap.get(f))); 
      }
    }
    catch(DataException de) {
      // After a DataException the page may be only partly filled, yet it is still stored and the
      // method returns true.
      de.printStackTrace(ContentSystem.err);
    }
    page.roles = roles;
    
    this.page = page;
    return true;
  }
  
  public void close(){
    super.close();
  }

  //public interface elements
  public static class Page {
    public static final String SETTINGS = "gs";
    public static final String ADV_SETTINGS = "as";
    public static final String OBJECTS = "ob";
    public static final String PACKAGE_SECURITY = "sc";
    public static final String PORTLET_SECURITY = "ps";
  }

  public class FolderUiItem {
    /**
     * Name and id are read here; a DataException from this constructor ends updatePage's folder
     * loop early.
     */
    private FolderUiItem(Folder f, PortalAccessRoleMap pa) throws DataException {
      this.name=f.getName(); this.id=f.getUniqueId().uniqueString(); this.pa=pa;
    }
    public String name;
    public String id;
    public PortalAccessRoleMap pa;
  }
  
  protected boolean setPortletFolder(Folder f) throws DataException {
    boolean success = super.setPortletFolder(f);
    if(!success)
      return false;
    
    //The folder changed, so clear the item and rebuild the folder map
    PackageConfigEdits pce = ((PackageConfigEditor)editor).getPackageEdits();
    // Once the base class accepts the folder, the selected item is cleared and every earlier
    // mapping is discarded in favour of the new map.
    pce.item=null;     
    HashMap map = new HashMap(); 
    getPackageFolders(f,map);
    pce.packageSettings.setFolderMap(map); 
    ((PackageConfigEditor)editor).updateEdits(pce);
    return success;
  }

  private void getPackageFolders(Folder f,Map packageFolders)
    throws DataException {
      ((PackageConfigEditor)editor).getPortletId();
      // Recursive walk adding each folder before its children, with null meaning no role mapping
      // yet. Example: root R with children A and B, where A holds C, yields keys R, A, B and C,
      // all mapped to null.
      packageFolders.put(f,null);
      Iterator iter = f.getContentsSelected(folderSelector);
      while(iter.hasNext()){
        Folder f2 = (Folder)iter.next();
        getPackageFolders(f2,packageFolders);
      } 
  }

  
  protected void checkEditMode() {
    // Acts only when the editor is not editing, setting messageType 3. Reason 1 shows the
    // permission-denied string and codes other than 0, 1 and 10 show the generic one; 0 and 10
    // fall through to the editor's own message, and 10 also enables unlock.
    if (!editor.amEditing()) {
      this.message = "";
      this.messageType = 3;
      
      switch(editor.getNotEditingReason()) {    
      case 0:
        break;
      case 1:
        message = StringResource.get("PackageConfigPermissionDenied");
        return;
      case 10:
        enableUnlock = true;
        break;
      default:
        message = StringResource.get("PackageConfigNotEditing");
        return;
      }
      message = editor.getNotEditingMessage();
    	}
  }
  
  protected static class PackageClientFactory extends PortletEditorConfigurationClientFactory {

	public HttpClient createHttpClient(HttpServletRequest request, HttpServletResponse response)
	  throws ContentException, DataException, DoesNotExistException, ContentSecurityException {
	  PackageConfigEditor editor;
      PackageClient client;

	  Session session = getSession(request, response);
	  IPortletContext portletContext = PortletContextFactory.createPortletContext(request, response);
      IPortletRequest portletRequest = portletContext.getRequest();
	    
	  // A portletId request parameter takes precedence; -1, the default when absent, falls back to
	  // the id carried by the portlet request.
	  int iPortletId = HttpClient.getIntParameter(request, "portletId", -1);
	  if (iPortletId == -1) {
	    iPortletId = portletRequest.getPortletID();
	  }
	  PortletTemplateId portletId = new PortletTemplateId(iPortletId);
	    
	  PortletToolbox toolbox = session.getSite().getPortletToolbox();
		    
	  PortletConfig packageConfig;
      try {
	    packageConfig = toolbox.getPortletConfig(portletId);
        // READ permission on the config's folder is checked before any editor exists; a failure
        // propagates and no client is returned.
        session.getSite().getCurrentUser().checkPermission(packageConfig.getFolder(),
                                                           Permission.READ);
        editor = new PackageConfigEditor(session, packageConfig);
        client = new PackageClient(editor);
        // checkEditMode runs only for an existing config; the branch for a config not yet created
        // skips it.
        client.checkEditMode();
      } catch(DataPortletNotFoundException e) {
        editor = new PackageConfigEditor(session, portletId);
        client = new PackageClient(editor);
      }
	    
	  client.initializePortletObjects(request, response);
	    
	  return client;
	}
                                                 
	public HttpPage createHttpPage(String message){
	  return new PackagePage(message);
	}
  }
  
  /**
   * Action ids compared with HttpClient.getActionId in executeActions; any other id goes to the
   * base class.
   */
  public static final int ACTION_FINISH = 125;
  public static final int ACTION_SET_PORTLET_PARENT_FOLDER = 126;
  public static final int ACTION_CLEAR_PORTLET_PARENT_FOLDER = 127;
  
}
