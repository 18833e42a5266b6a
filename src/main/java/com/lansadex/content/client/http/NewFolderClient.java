/*
 * Handles the dialog that creates a folder inside an existing container folder. The factory looks
 * up an existing client by the nid request parameter, reuses its application, finds the container
 * by the fid parameter, and wraps a NewFolder application around it. updateState reads and trims
 * the requested name, executeActions asks NewFolder to create it and turns each failure into a
 * localized message worded for either a section or a folder, and updatePage copies the new id, the
 * name and the hidden-folder permission onto a NewFolderPage.
 */
package com.lansadex.content.client.http;

import com.lansadex.content.ContentException;
import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.DoesNotExistException;
import com.lansadex.content.StringResource;
import com.lansadex.content.app.Application;
import com.lansadex.content.app.Navigator;
import com.lansadex.content.app.NewFolder;
import com.lansadex.content.app.directory.Directory;
import com.lansadex.content.app.directory.DirectoryFolder;
import com.lansadex.content.client.Client;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.error.DataDuplicateItemException;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataInvalidItemException;
import com.lansadex.content.data.error.DataInvalidNameException;
import com.lansadex.content.security.Permission;
import com.lansadex.content.security.error.ContentSecurityException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Http folder creation client, this object wraps the NewFolder application
 * allowing the navigator to create new folders using the http client interface.
 * It allows a user to supply an arbitrary folder name and provides a result item
 * when the folder has been created.
 */
public class NewFolderClient extends PortalClient
{
  // logging
  private static final Log LOG = LogFactory.getLog(NewFolderClient.class);

  // result and input data
  private String folderId = "";
  private String folderName = "";
  
  // application output
  private boolean permitHidden = false;
  
  // other data
  boolean isNewSection = false;

  // factory
  private static final NewFolderClientFactory factory = new NewFolderClientFactory();

  // constants for action ids
  public static final int ACTION_CREATE = 100;

  protected static class NewFolderClientFactory extends PortalClientFactory 
  {
    public HttpPage createHttpPage(String message) 
    {
      return new NewFolderPage(message);
    }

    public HttpClient createHttpClient(HttpServletRequest request, HttpServletResponse response) throws ContentException, DataException, DoesNotExistException, ContentSecurityException 
    {

      // Without nid no client can be built, so a ContentRuntimeException is thrown instead.
      String clientId = request.getParameter("nid");
      if (clientId != null) 
      {
        Application clientApp = Client.get(clientId).getApplication();
        String containerId = request.getParameter("fid");
        // A Navigator application supplies its own directory; any other application gets a new
        // Directory over its site.
        Directory dir = (clientApp instanceof Navigator) ? ((Navigator) clientApp).getDirectory() : new Directory(clientApp.getSite());
        // The item found by fid must be a DirectoryFolder, or the cast throws ClassCastException.
        DirectoryFolder container = (DirectoryFolder) dir.getItem(containerId);
        return new NewFolderClient(clientApp, container, (Folder) container.getData());
      } 
      else throw new ContentRuntimeException("NewFolderClient: Missing request parameters.");
    }

    public boolean forceRefresh() 
    {
      return true;
    }
  }

  private NewFolderClient(Application app, DirectoryFolder container, Folder containerFolder)
      throws ContentSecurityException, DataException
  {
    super(new NewFolder(app, container, containerFolder));
    // Section mode means the container is the site's root folder (or null); creating under any
    // other folder uses folder wording.
    isNewSection = (container == null || containerFolder.equalIds(app.getSession().getSite().getRootFolder()));
    if (container != null) {
      // checkPermission runs before the hidden-folder lookup, and its declared
      // ContentSecurityException ends construction, so no client is made.
      app.getSession().getUser().checkPermission(container);
      permitHidden = app.getSession().getUser().hasPermission(container, Permission.HIDDEN_FOLDERS);
    }
  }

  // Returns a fully populated NewFolderPage for the given page settings and session on every request.
  public static NewFolderPage getNewFolderPage(HttpServletRequest request, HttpServletResponse response)
  {
    return (NewFolderPage) getHttpPage(factory, request, response);
  }

  protected boolean updateState(HttpServletRequest request, HttpServletResponse response) 
  {
    if (!super.updateState(request, response)) return false;

    // request
    String name = getStringParameter(request, "foldername");
    // A missing foldername becomes an empty string and surrounding spaces are dropped, so "  Docs
    // " is stored as "Docs".
    folderName = (name == null) ? "" : name.trim();

    return true;
  }

  protected boolean executeActions(HttpServletRequest request, HttpServletResponse response) 
  {
    try 
    {
      switch (getActionId(request)) 
      {
      case ACTION_CREATE:
        // The returned id is kept for the page; if create throws, folderId keeps its earlier value
        // and close() is not reached.
        folderId = ((NewFolder) application).create(folderName);
        close();
        return true;
      default:
        return super.executeActions(request, response);
      }
    } 
    catch (DataInvalidNameException e) 
    {
      // Invalid names and invalid items share this message, which does not include the name.
      message = isNewSection ? StringResource.get("NewFolderIllegalSectionName") : StringResource.get("NewFolderIllegalFolderName");
      return true;
    } 
    catch (DataDuplicateItemException e) 
    {
      // Only the duplicate case puts the trimmed name into its message.
      message = isNewSection ? StringResource.get("NewFolderSectionAlreadyExists", folderName) : StringResource.get("NewFolderFolderAlreadyExists", folderName);
      return true;
    } 
    catch (DataInvalidItemException e) 
    {
      message = isNewSection ? StringResource.get("NewFolderIllegalSectionName") : StringResource.get("NewFolderIllegalFolderName");
      return true;
    } 
    catch (Exception e) 
    {
      // Only unexpected failures are logged; every catch returns true, the same result as a
      // successful action.
      LOG.error(e.getMessage(), e);
      message = isNewSection ? StringResource.get("NewFolderGeneralSectionFailure") : StringResource.get("NewFolderGeneralFolderFailure");
      return true;
    }
  }

  protected boolean updatePage()
  {
    // This constructor also copies isNewSection into the page's isSection flag.
    NewFolderPage page = new NewFolderPage(this);
    
    // If the superclass rejects the page, the previously stored page is left in place and false is
    // returned.
    if (!super.updatePage(page)) return false;

    page.folderId = folderId;
    page.folderName = folderName;
    page.permitHidden = permitHidden;

    this.page = page;

    return true;
  }
}
