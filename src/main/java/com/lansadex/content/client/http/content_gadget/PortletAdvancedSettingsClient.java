/*
 * Handles HTTP editing of a portlet's advanced settings through the template methods of
 * PortletEditorConfigurationClient. The nested factory resolves the portlet id, loads its
 * PortletConfig, checks the current user's permissions and wraps a PortletConfigEditor in the
 * client. executeActions saves the edits on ACTION_FINISH and hands every other action to the base
 * class, and updatePage builds a PortletAdvancedSettingsPage holding only the base class's data.
 */
package com.lansadex.content.client.http.content_gadget;

import com.lansadex.content.ContentException;
import com.lansadex.content.DoesNotExistException;
import com.lansadex.content.StringResource;
import com.lansadex.content.app.PortletConfigEditor;
import com.lansadex.content.app.Session;
import com.lansadex.content.client.http.HttpClient;
import com.lansadex.content.client.http.HttpPage;
import com.lansadex.content.client.http.PortalClient;
import com.lansadex.content.data.AccountUser;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Folderable;
import com.lansadex.content.data.PortletConfig;
import com.lansadex.content.data.PortletToolbox;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataPortletNotFoundException;
import com.lansadex.content.security.Permission;
import com.lansadex.content.security.error.ContentSecurityException;
import com.lansadex.content.util.portal.PortletId;
import com.lansadex.remote.portlet.IPortletContext;
import com.lansadex.remote.portlet.IPortletRequest;
import com.lansadex.remote.portlet.PortletContextFactory;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An <code>HttpClient</code> for the advanced portlet settings
 */
public class PortletAdvancedSettingsClient extends PortletEditorConfigurationClient {
  
  /**
   * Records errors that carry no user message, together with their stack trace.
   */
  private static final Log LOG = LogFactory
      .getLog(PortletAdvancedSettingsClient.class);

  //statics
  protected static final PortletAdvancedSettingsClientFactory factory = new PortletAdvancedSettingsClientFactory();

  /**
   * Gets the page for the current request from the client supplied by
   * <code>PortalClient</code>.
   */
  public static PortletAdvancedSettingsPage getPortletAdvancedSettingsPage(HttpServletRequest request,
                                                     HttpServletResponse response){
    PortletAdvancedSettingsPage pp = (PortletAdvancedSettingsPage)PortalClient.getHttpPage(factory,request,response);
    return pp;
  }
    //constructor
    public PortletAdvancedSettingsClient(PortletConfigEditor editor) {
	super(editor);
    }

  //override template methods
  protected boolean updateState(HttpServletRequest request,
                                HttpServletResponse response){
    // Adds no state handling of its own: once the base class accepts the request, it returns true
    // whether or not the editor is editing.
    if(!super.updateState(request,response))
      return false;
    
    if(!editor.amEditing())
      return true;

    return true;
  }

  protected boolean executeActions(HttpServletRequest request,
                                   HttpServletResponse response){

    // The action id is read outside the try, so only a ContentException thrown by the actions
    // themselves becomes a page message.
    int action = HttpClient.getActionId(request);
    try {
      switch (action) {

        case ACTION_FINISH:
          ((PortletConfigEditor)editor).saveEdits();
          // close runs only after saveEdits returns; if saving throws, the client stays open and
          // the error message is set instead.
          this.close();
          break;

        default:
          super.executeActions(request,response);
      }
      
    } catch (ContentException e) {
      if(e.hasUserMessage()){
        message = e.getMessage();
      }
      else {
        LOG.error("Unexpected error", e);
        message = StringResource.get("HttpClientGeneralFailure");    
      }
      messageType = 1;    
    }
          
    return true;
  }
  
  protected boolean updatePage() {
    PortletAdvancedSettingsPage page = new PortletAdvancedSettingsPage(this);
    if (!super.updatePage(page)) {
      return false;
    }
    
    this.page = page;
    return true;
  }
  
  protected void checkEditMode() {
    // Reason 1 shows the permission-denied string and codes other than 0, 1 and 10 the generic
    // not-editing string; 0 and 10 use the editor's own message, and 10 also enables unlock.
    if (!editor.amEditing()) {
      //Default failure
      this.message = "";
      this.messageType = 3;
      
      switch(editor.getNotEditingReason()) {    
      case 0:
        break;
      case 1:
        message = StringResource.get("PortletConfigPermissionDenied");
        return;
      case 10:
        enableUnlock = true;
        break;
      default:
        message = StringResource.get("PortletConfigNotEditing");
        return;
      }
      message = editor.getNotEditingMessage();
    }
  }
  
  protected static class PortletAdvancedSettingsClientFactory extends PortletEditorConfigurationClientFactory {

    /**
     * Creates an instance of the <code>PortletAdvancedSettingsClient</code>. This method
     * will initialize a <code>PortletConfigEditor</code> instance and pass it
     * to the constructor for <code>PortletAdvancedSettingsClient</code>.
     */
    public HttpClient createHttpClient(HttpServletRequest request, HttpServletResponse response)
      throws ContentException, DataException, DoesNotExistException, ContentSecurityException {
      PortletConfigEditor editor;
      PortletAdvancedSettingsClient client;
        
      Session session = getSession(request, response);
      IPortletContext portletContext = PortletContextFactory.createPortletContext(request, response);
      IPortletRequest portletRequest = portletContext.getRequest();
        
      // A result of -1 means the request had no portletId parameter, so the id is taken from the
      // portlet request.
      int portletId = HttpClient.getIntParameter(request, "portletId", -1);
      if (portletId == -1) {
        // try to pick it up from the portlet request
        portletId = portletRequest.getPortletID();
      }
      
      AccountUser user = session.getSite().getCurrentUser();
      
      PortletToolbox toolbox = session.getSite().getPortletToolbox();
      PortletId pid = new PortletId(portletId);
      PortletConfig portletConfig = toolbox.getPortletConfig(pid);
      Folder portletFolder = portletConfig.getFolder();
      // A config with no folder is treated as a web page portlet: it needs an item that is not
      // deleted and CONTENT permission on that item. Otherwise PUBLISH permission on the folder is
      // required, and each failed check throws before any editor is created.
      if (portletFolder == null) 
      {
          // We have a web page portlet..
          if ((portletConfig.getItem() == null) || portletConfig.isDeleted()) {
              throw new DataPortletNotFoundException(pid);
          }

          if (!user.hasPermission((Folderable) portletConfig.getItem(), Permission.CONTENT)) {
              throw new ContentException(
                      "User can't edit Web Page portlet because they don't have CONTENT permission on portlet item"
                    , "CreateGadgetClientWebPagePortletPermissionsError");
          }
      } else if (!user.hasPermission(portletConfig.getFolder(), Permission.PUBLISH)) {
          throw new ContentException(
                  "User can't edit portlet because they don't have PUBLISH permission on portlet folder"
                , "CreateGadgetClientPortletPermissionsError");
      }
      
      editor = new PortletConfigEditor(session, portletConfig);
      client = new PortletAdvancedSettingsClient(editor);
      
      // Portlet objects are set up only after every permission check has passed.
      client.initializePortletObjects(request, response);
        
      return client;
    }

    public HttpPage createHttpPage(String message){
      return new PortletAdvancedSettingsPage(message);
    }
  }
  
  

  /**
   * Same value as PackageClient.ACTION_FINISH; it is matched against HttpClient.getActionId in
   * executeActions.
   */
  public static final int ACTION_FINISH = 125;
}
