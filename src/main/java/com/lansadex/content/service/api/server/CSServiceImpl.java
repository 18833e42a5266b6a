/*
 * Serves the content-service API on the server side. Public methods take a CSApiSession, turn its
 * session id into the app Session and Site through getSite, and find folders, content items, data
 * entry templates (ContentType), presentation templates (Template) and selection lists by path,
 * UID or UUID, or name. They return CS* transfer objects built by createCSObject. Edits typically
 * unlock the object, put it into edit, set values and save, with cancel in a finally block, and
 * data-layer and security exceptions are rethrown as the matching CS* exception. Checkout state
 * decides which version readers get, through getVersionedContentItem, and publish, preview, expire
 * and unexpire store their output in a static per-session log that getPublishLog reads back.
 */
package com.lansadex.content.service.api.server;

import com.lansadex.content.ContentException;
import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.ContentSystem;
import com.lansadex.content.DoesNotExistException;
import com.lansadex.content.NotImplementedYetException;
import com.lansadex.content.StringResource;
import com.lansadex.content.app.Session;
import com.lansadex.content.app.User;
import com.lansadex.content.data.Account;
import com.lansadex.content.data.AccountGroup;
import com.lansadex.content.data.AccountToolbox;
import com.lansadex.content.data.AccountUser;
import com.lansadex.content.data.ActiveVersion;
import com.lansadex.content.data.ArchivedVersion;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.ContentItemToolbox;
import com.lansadex.content.data.ContentType;
import com.lansadex.content.data.DataAccess;
import com.lansadex.content.data.DataAccessApi;
import com.lansadex.content.data.DataType;
import com.lansadex.content.data.Editable;
import com.lansadex.content.data.EnumeratedType;
import com.lansadex.content.data.FileData;
import com.lansadex.content.data.FilePropertyValue;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.FolderElementSelector;
import com.lansadex.content.data.FolderElementSelectorByClass;
import com.lansadex.content.data.FolderElementSelectorByName;
import com.lansadex.content.data.Folderable;
import com.lansadex.content.data.ImagePropertyValue;
import com.lansadex.content.data.Nameable;
import com.lansadex.content.data.PortalToolbox;
import com.lansadex.content.data.PortletConfig;
import com.lansadex.content.data.PortletToolbox;
import com.lansadex.content.data.Publishable;
import com.lansadex.content.data.SelectionList;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.StructuredType;
import com.lansadex.content.data.Template;
import com.lansadex.content.data.TemplateSelectorByType;
import com.lansadex.content.data.TemplateToolbox;
import com.lansadex.content.data.Version;
import com.lansadex.content.data.VersionEvent;
import com.lansadex.content.data.WorkflowUpdateTask;
import com.lansadex.content.data.error.DataDatabaseException;
import com.lansadex.content.data.error.DataDuplicateEnumerationEntryValueException;
import com.lansadex.content.data.error.DataDuplicateItemException;
import com.lansadex.content.data.error.DataDuplicateItemNameException;
import com.lansadex.content.data.error.DataDuplicatePropertyNameException;
import com.lansadex.content.data.error.DataEditPermissionDeniedException;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataExpirationStatusException;
import com.lansadex.content.data.error.DataItemUuidNotFoundException;
import com.lansadex.content.data.error.DataLockedException;
import com.lansadex.content.data.error.DataMissingItemNameException;
import com.lansadex.content.data.error.DataNotEditingException;
import com.lansadex.content.data.error.DataNotFoundException;
import com.lansadex.content.data.error.DataPortletNotFoundException;
import com.lansadex.content.data.error.DataPropertyValueException;
import com.lansadex.content.data.error.DataVersioningNotCheckedOutException;
import com.lansadex.content.data.error.DataVersioningWrongUserException;
import com.lansadex.content.data.util.DataAccessHelper;
import com.lansadex.content.data.util.DataEditor;
import com.lansadex.content.publish.DestinationIOException;
import com.lansadex.content.publish.MissingTemplateException;
import com.lansadex.content.publish.TemplateNotPublishableException;
import com.lansadex.content.security.ContentSecurityManager;
import com.lansadex.content.security.Permission;
import com.lansadex.content.security.Role;
import com.lansadex.content.security.error.ContentSecurityException;
import com.lansadex.content.security.error.ContentSecurityPermissionDeniedException;
import com.lansadex.content.service.api.CSApiSession;
import com.lansadex.content.service.api.CSContentItem;
import com.lansadex.content.service.api.CSContentItemDetails;
import com.lansadex.content.service.api.CSDataEntryTemplate;
import com.lansadex.content.service.api.CSDuplicateNameException;
import com.lansadex.content.service.api.CSException;
import com.lansadex.content.service.api.CSFactory;
import com.lansadex.content.service.api.CSFolder;
import com.lansadex.content.service.api.CSIllegalArgumentException;
import com.lansadex.content.service.api.CSIllegalStateException;
import com.lansadex.content.service.api.CSObject;
import com.lansadex.content.service.api.CSObjectNotFoundException;
import com.lansadex.content.service.api.CSPresentationTemplate;
import com.lansadex.content.service.api.CSProperty;
import com.lansadex.content.service.api.CSPropertyType;
import com.lansadex.content.service.api.CSRoleType;
import com.lansadex.content.service.api.CSSecurityException;
import com.lansadex.content.service.api.CSSelectionList;
import com.lansadex.content.service.api.ICSService;
import com.lansadex.content.service.webdav.WebDavUtil;
import com.lansadex.content.template.TemplateProblem;
import com.lansadex.content.util.portal.PortalId;
import com.lansadex.content.util.portal.PortletId;
import com.lansadex.remote.prc.IRemoteSession;
import com.lansadex.remote.prc.IUserManager;
import com.lansadex.remote.prc.PortalException;
import com.lansadex.remote.prc.RemoteSessionFactory;
import com.lansadex.util.file.DeletingFileInputStream;
import com.lansadex.util.image.ImageInfo;
import com.lansadex.util.image.ImageUtilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * <p>Server-side implementation of the content service API.</p>
 */
public class CSServiceImpl implements ICSService {

  /**
   * the path separator character.
   */
  private static final String PATH_SEP = "/";

  /**
   * the Windows NT File Systems maximum length for a file path.
   */
  private static final int NTFS_LENGTH_LIMIT = 255;

  /**
   * Long filename warning message.
   */
  private static final String NTFS_LENGTH_MESSAGE =
    "The file path to the content item may have exceeded the " +
    "filesystem's supported length. " +
    "Try reducing folder and Content Item name length, " +
    "and avoid deep folder nesting.";


  /**
   * The output of the latest publish, preview, expire or unexpire call, keyed by session id (a
   * remote client sends a new session object with each call); endSession drops it.
   */
  private static HashMap _publishLogs = new HashMap();

  /**
   * Called at the start of many public methods and again inside checkPermission. A non-empty
   * locale string from the client is passed to ContentSystem.setLocale as the language argument of
   * new Locale. A null or empty string leaves the setting as it was.
   */
  protected void initSession(CSApiSession s)
  {
      if (s.getLocale() != null && s.getLocale().length()>0) {
        ContentSystem.setLocale(new Locale(s.getLocale()));
      }
  }

  /**
   * Starts the content system, then opens the client data API and creates the site Site and its
   * account toolbox, so a data-layer error surfaces during construction. A DataException is
   * rethrown as the unchecked CSException carrying only the message, so construction itself fails.
   */
  public CSServiceImpl()
  {
    try
    {
      // Startup comes before the DataAccess calls below, which are this instance's first use of
      // the data layer.
      ContentSystem.startup();

      // The returned toolbox is not used.
      DataAccessApi dataAccess = DataAccess.getApi("client");
      Site site = dataAccess.createSite("site");
      site.getAccountToolbox();
    }
    catch (DataException de)
    {
      // Only the message text is carried; the original DataException is not chained as the cause.
      throw new CSException("DataException thrown - " + de.getMessage());
    }

    CSFactory.debugLog("Constructed CSServiceImpl");
  }

  /**
   * Logs in without any password or portal check. The user name passed on is the current time as
   * Date.toString text, so each call produces a different name for the same user id.
   */
  public CSApiSession establishInternalSessionNoAuth(int userId)
  {
    return establishInternalSession(userId,new Date().toString());
  }

  /**
   * Creates an app session for a known portal user id without contacting the portal. The
   * CSApiSession returned carries the app session id, user id and name. Later calls find the
   * Session again by that id through Session.get, so they depend on the id being passed back.
   */
  public CSApiSession establishInternalSession(int userId, String userName)
  {
    CSApiSession sessionWrapper = null;
    try
    {
      // User.login creates the Session whose id becomes the key for getSite, checkPermission,
      // endSession and the publish log map.
      Session appSession = User.login(userId,userName);
      String sessionId = appSession.getId();
      sessionWrapper = new CSApiSession(sessionId,userId,userName);
      CSFactory.debugLog("Created app.Session for user id " + userId + " name " + userName);
    }
    catch (DataException de)
    {
      throw new CSException("DataException thrown - " + de.getMessage());
    }
    catch (ContentSecurityException cse)
    {
      throw new CSSecurityException("ContentSecurityException thrown - " + cse.getMessage());
    }

    return sessionWrapper;
  }

  /**
   * Authenticates in two phases. First, the login name and password go to the portal SOAP
   * endpoint, whose user manager returns the portal user id. Second, that id is logged into the
   * content system under the same login name. A PortalException becomes CSSecurityException, and a
   * malformed endpoint or RemoteException becomes CSException with the cause chained. In phase
   * two, data errors become CSException and security errors CSSecurityException, both carrying
   * messages only.
   */
  public CSApiSession establishSession(String loginName, String password) throws CSSecurityException
  {
    CSApiSession sessionWrapper = null;
    // The -1 is never used as a real id, because phase one either assigns the portal id or throws
    // before phase two starts.
    int userId = -1;
    // Read before the try so that the URL construction and the error message quote the same
    // endpoint text.
    String soapEndpoint = WebDavUtil.getPortalSOAPEndpoint();
    try
    {
      IRemoteSession remotePortalSession = RemoteSessionFactory.getExplicitLoginContext(new URL(soapEndpoint), loginName, password);
      IUserManager userMgr = remotePortalSession.getUserManager();
      // The portal decides which user the credentials belong to; only the resulting id and the
      // login name go on to the content system, never the password.
      userId = userMgr.getCurrentUserID();
    }
    catch (MalformedURLException mue)
    {
      throw new CSException ("The SOAP endpoint is invalid  \"" + soapEndpoint + "\"", mue);
    }
    catch (PortalException pe)
    {
      throw new CSSecurityException ("PortalException, authentication failed : " + pe.getMessage(), pe);
    }
    catch (RemoteException re)
    {
      throw new CSException("RemoteException while trying to authenticate " + re.getMessage(), re);
    }
    try
    {
      // The app session records the portal id together with the login name exactly as the caller
      // typed it.
      Session appSession = User.login(userId,loginName);
      String sessionId = appSession.getId();
      sessionWrapper = new CSApiSession(sessionId,userId,loginName);
      CSFactory.debugLog("Created app.Session for user id " + userId + " name " + loginName);
    }
    catch (DataException de)
    {
      throw new CSException("DataException thrown - " + de.getMessage());
    }
    catch (ContentSecurityException cse)
    {
      throw new CSSecurityException("ContentSecurityException thrown - " + cse.getMessage());
    }
    catch (ContentRuntimeException cre)
    {
      throw new CSException("ContentRuntimeException thrown - " + cre.getMessage());
    }
    return sessionWrapper;
  }

  /**
   * Authenticates with a portal login token instead of a password; the token yields the portal
   * user id at the SOAP endpoint. Since no name is supplied, the login name comes from
   * authenticating that id through the account toolbox of the client site. Only a malformed
   * endpoint URL is translated in the first phase; the second phase maps errors as
   * establishSession does.
   */
  public CSApiSession establishTokenSession(String loginToken) throws CSSecurityException
  {
    CSApiSession sessionWrapper = null;
    int userId = -1;
    String userName = null;
    String soapEndpoint = WebDavUtil.getPortalSOAPEndpoint();
    try
    {
      IRemoteSession remotePortalSession = RemoteSessionFactory.getTokenContext(new URL(soapEndpoint),loginToken);
      IUserManager userMgr = remotePortalSession.getUserManager();
      userId = userMgr.getCurrentUserID();
    }
    catch (MalformedURLException mue)
    {
      throw new CSException ("The SOAP endpoint is invalid  \"" + soapEndpoint + "\"", mue);
    }
    try
    {
      // Opens a fresh client data API and site for this lookup. authenticatePortalUser returns the
      // account whose login name then names the app session.
      userName = DataAccess.getApi("client").getSite("site").getAccountToolbox().authenticatePortalUser(userId).getLoginName();
      Session appSession = User.login(userId,userName);
      String sessionId = appSession.getId();
      sessionWrapper = new CSApiSession(sessionId,userId,userName);
      CSFactory.debugLog("Created app.Session for user id " + userId + " name " + userName);
    }
    catch (DataException de)
    {
      throw new CSException("DataException thrown - " + de.getMessage());
    }
    catch (ContentSecurityException cse)
    {
      throw new CSSecurityException("ContentSecurityException thrown - " + cse.getMessage());
    }
    catch (ContentRuntimeException cre)
    {
      throw new CSException("ContentRuntimeException thrown - " + cre.getMessage());
    }
    return sessionWrapper;
  }

  /**
   * Looks the Session up, ends it, and only then removes its publish log. An unknown id raises
   * CSException before anything is removed from the map.
   */
  public void endSession(CSApiSession session)
  {
    initSession(session);
    String sessionId = session.getSessionId();
    Session appSession = null;
    try
    {
      appSession = Session.get(sessionId);
      appSession.end();
      _publishLogs.remove(sessionId);
    }
    catch (DoesNotExistException dnee)
    {
      throw new CSException("DoesNotExistException thrown while ending session " + sessionId + " - " +  dnee.getMessage());
    }
  }

  /**
   * Turns the client's session id into the app Session and returns that Session's Site, through
   * which the per-call data lookups run. An unknown id becomes CSObjectNotFoundException; no other
   * field of the wrapper is consulted here.
   */
  protected Site getSite(CSApiSession session)
  {
    String sessionId = session.getSessionId();
    Session appSession;
    Site site = null;
    try
    {
      appSession = Session.get(sessionId);
      site = appSession.getSite();
    }
    catch (DoesNotExistException dnee)
    {
      throw new CSObjectNotFoundException("DoesNotExistException thrown for session " + sessionId + " - " + dnee.getMessage());
    }
    catch (ContentRuntimeException cre)
    {
      throw new CSException("ContentRuntimeException thrown - " + cre.getMessage());
    }
    return site;
  }

  /**
   * Logs in a second app session for user id 1 under the name Administrator and returns its Site.
   * getObjectByPathArr uses it to see whether a path the caller could not resolve exists at all.
   * Each call creates a new app session.
   */
  protected Site getAdminSite()
  {
    CSApiSession adminSession = establishInternalSession(1,"Administrator");
    return getSite(adminSession);
  }

  /**
   * Converts the site's root folder with createCSObject; no READ check is made here. DataException
   * and ContentRuntimeException are rethrown as CSException with the cause kept.
   */
  public CSFolder getRootFolder(CSApiSession session) throws CSSecurityException
  {
    initSession(session);
    Site site = getSite(session);
    Folder folder = null;
    CSFolder csFolder = null;

    try
    {
      folder = site.getRootFolder();
      csFolder = (CSFolder)(createCSObject(session, folder));
    }
    catch (DataException de)
    {
      throw new CSException(de);
    }
    catch (ContentRuntimeException cre)
    {
      throw new CSException(cre);
    }
    return csFolder;
  }

  /**
   * Answers whether getObjectByID resolves the id, which may be a UID or a UUID, with no
   * permission check and no type check. A DataNotFoundException caught in this method yields
   * false. Other data errors print a stack trace and become CSException.
   */
  public boolean doesObjectExist(CSApiSession session, String uuid)
  {
    initSession(session);
    Site site = getSite(session);
    Object obj = null;
    boolean objExists = false;
    try
    {
      obj = getObjectByID(site, uuid);
      objExists = (obj != null);
    }
    catch (DataNotFoundException dnfee)
    {
      // no action required, simply falls out as false
    }
    catch (DataException de)
    {
      de.printStackTrace();
      throw new CSException(de);
    }
    catch (ContentRuntimeException cre)
    {
      throw new CSException(cre);
    }
    return objExists;
  }

  /**
   * Delegates by UUID alone, so it returns true for any object carrying the folder's UUID,
   * whatever its type.
   */
  public boolean doesFolderExist(CSApiSession session, CSFolder csFolder)
  {
    initSession(session);
    return doesObjectExist(session, csFolder.getUUID());
  }

  /**
   * Resolves the raw path string from the root folder, limited to the Folder class, without
   * normalizePath; a missing path ends as DataNotFoundException and false. Unlike getObjectByPath,
   * a null or blank path is not rejected up front.
   */
  public boolean doesFolderPathExist(CSApiSession session, String path)
  {
    initSession(session);
    Site site = getSite(session);
    Folder folder = null;
    boolean folderExists = false;
    try
    {
      // The folderClass expression loads the Folder class by name on first use, stores it in the
      // static field and reuses it afterwards. The same pattern fills the other cached Class
      // fields throughout this class.
      folder = (Folder) site.getRootFolder().getObjectByPath(path, (folderClass == null) ? (folderClass = classForName("com.lansadex.content.data.Folder")) : folderClass);
      folderExists = (folder != null);
    }
    catch (DataNotFoundException dnfe)
    {
      // no action required, simply falls out as false
    }
    catch (DataException de)
    {
      throw new CSException(de);
    }
    catch (ContentRuntimeException cre)
    {
      throw new CSException(cre);
    }
    return folderExists;
  }

  /**
   * Splits a path on / and trims each piece. StringTokenizer drops empty pieces, so leading,
   * trailing and doubled separators vanish: " /a//b/ " gives [a, b], and "/" gives an empty array.
   * A piece made only of spaces survives as an empty string, so "a/ /b" gives [a, , b].
   */
  private String[] normalizePath(String oldPath) {
    ArrayList stringList = new ArrayList();
    StringTokenizer toker = new StringTokenizer(oldPath.trim(), PATH_SEP);
    while (toker.hasMoreElements()) {
      String token = toker.nextToken();
      stringList.add(token.trim());
    }
    return (String[]) stringList.toArray(new String[stringList.size()]);
  }

  /**
   * Rejects a null or blank path, then normalizes it. A path of separators only, such as /, passes
   * the check but normalizes to zero segments. getObjectByPathArr answers that with the root
   * folder, whatever objectClass was asked for.
   */
  protected CSObject getObjectByPath(CSApiSession session, String path, Class objectClass) throws CSObjectNotFoundException, CSSecurityException
  {
    if (path == null || path.trim().length() == 0)
      throw new CSObjectNotFoundException("Path not specified.");

    String[] pathArr = normalizePath(path);
    return getObjectByPathArr(session, pathArr, objectClass);
  }

  /**
   * Resolves the segments from the site root, restricted to objectClass, and converts the result.
   * When the caller's own lookup reports not found, the same path is tried with an administrator
   * site. If it exists there, the caller gets CSSecurityException; otherwise
   * CSObjectNotFoundException with the original not-found text. A ContentSecurityException during
   * the caller's own lookup also becomes CSSecurityException.
   */
  protected CSObject getObjectByPathArr(CSApiSession session, String[] pathArr, Class objectClass) throws CSObjectNotFoundException, CSSecurityException {

    Site site = getSite(session);
    CSObject csObject = null;
    // Zero segments always means the root folder, converted by getRootFolder without checking
    // objectClass.
    if (pathArr.length == 0)
      return getRootFolder(session);

    try {
      Object obj = site.getRootFolder().getObjectByPath(pathArr, objectClass);
      // The class is checked again on the returned object. A mismatch is reported as not found
      // rather than as a cast failure in the typed public callers.
      if (!objectClass.isAssignableFrom(obj.getClass()))
        throw new CSObjectNotFoundException(" Object " + obj + " is not of type " + objectClass);
      csObject = createCSObject(session, obj);
    }
    catch (DataNotFoundException notFound) {
      try {
        // Look the path up as administrator to tell a missing object from one the user may not access.
        Site adminSite = getAdminSite();
        // The result of this folder-class lookup is discarded. If it throws DataNotFoundException,
        // the next lookup is skipped and the method ends with the not-found exception below.
        adminSite.getRootFolder().getObjectByPath(pathArr, (folderClass == null) ? (folderClass = classForName("com.lansadex.content.data.Folder")) : folderClass);
        Folderable checkObj = adminSite.getRootFolder().getObjectByPath(pathArr, objectClass);
        // Finding the object with the administrator site but not with the caller's means the
        // caller cannot reach it, so a security error is raised instead of not found.
        if (checkObj != null)
          throw new CSSecurityException("Unable to access object at the given path.");
      }
      catch (DataNotFoundException deUnexpected) {
        // do nothing
      }
      catch (DataException de) {
        // Other data errors during the administrator check are printed to standard output, and the
        // method still reports the original not-found.
        de.printStackTrace(System.out);
        // fall out with the exception thrown below.
      }
      // Reached whenever the administrator check did not raise the security error; the message is
      // the caller's own not-found text.
      throw new CSObjectNotFoundException(notFound.toString());
    }
    catch (ContentSecurityException noPerm)
    {
      // A permission failure in the caller's own lookup is reported as a security error, not as
      // not found.
      throw new CSSecurityException(noPerm);
    }
    catch (DataException de)
    {
      de.printStackTrace();
      throw new CSException(de);
    }
    catch (ContentRuntimeException cre)
    {
      throw new CSException(cre);
    }
    return csObject;
  }

  /**
   * Resolves a UID or UUID, checks the type, then requires READ: on the folder itself for a
   * Folder, and on the containing folder for any other Folderable. Objects of neither kind are
   * converted with no permission check. The type check comes first, so a wrong-type id is reported
   * as not found before any permission question arises.
   */
  protected CSObject getObjectByUUID(CSApiSession session, String uuid, Class objectClass)
  {
    Site site = getSite(session);
    CSObject csObject = null;
    try
    {
      Object obj = getObjectByID(site, uuid);
      if (!objectClass.isAssignableFrom(obj.getClass()))
        throw new CSObjectNotFoundException(" Object " + uuid + " is of the wrong type.");

      if (obj instanceof Folder)
      {
        Folder folder = (Folder) obj;
        checkPermission(session, folder, Permission.READ);
      }
      else if (obj instanceof Folderable)
      {
        Folderable folderable = (Folderable) obj;
        // An item's READ right is judged by its container folder, not by the item itself.
        Folder container = folderable.getContainer();
        checkPermission(session, container, Permission.READ);
      }
      // Conversion can add checks of its own: for a content item, createCSObject builds the editor
      // URL, which checks READ on the item.
      csObject = createCSObject(session, obj);
    }
    catch (DataException de)
    {
      throw new CSException(de);
    }
    catch (ContentRuntimeException cre)
    {
      throw new CSException(cre);
    }

    return csObject;
  }

  /**
   * Lists the direct children of a folder picked by FolderElementSelectorByClass for objectClass,
   * each converted by createCSObject, after a READ check on the folder. The folder is fetched with
   * site.getUniqueObject rather than getObjectByID. A missing folder becomes
   * CSObjectNotFoundException, and the list keeps the order getContentList returns.
   */
  protected List getFolderContents(CSApiSession session, String folderUUID, Class objectClass)
                                                         throws CSObjectNotFoundException, CSSecurityException
  {
    Site site = getSite(session);
    List csObjects = new ArrayList();
    try
    {
      Folder folder = (Folder) site.getUniqueObject(folderUUID);
      checkPermission(session, folder, Permission.READ);
      FolderElementSelector ciSelector = new FolderElementSelectorByClass(objectClass);
      List subelements = folder.getContentList(ciSelector);
      Iterator iter = subelements.iterator();
      while (iter.hasNext())
      {
        Object subelement = iter.next();
        csObjects.add(createCSObject(session, subelement));
      }
    }
    catch (DataNotFoundException notFound)
    {
      throw new CSObjectNotFoundException(notFound.toString());
    }
    catch (DataException de)
    {
      throw new CSException(de);
    }
    catch (ContentRuntimeException cre)
    {
      throw new CSException(cre);
    }
    return csObjects;
  }

  /**
   * Finds one child of a folder by name and class, after a READ check on the folder. The name is
   * trimmed for the lookup but quoted untrimmed in the messages, so " News " searches for News.
   * Among the name matches, the first whose class is assignable to objectClass is converted and
   * returned. An empty match list and a list with no object of the right class give different
   * not-found messages.
   */
  protected CSObject getFolderContentWithName(CSApiSession session, String folderUUID, Class objectClass, String objectName)
                                                         throws CSObjectNotFoundException, CSSecurityException
  {
    Site site = getSite(session);
    List csObjects = new ArrayList();

    try
    {
      Folder folder = (Folder) site.getUniqueObject(folderUUID);

      checkPermission(session, folder, Permission.READ);
      FolderElementSelector ciSelector = new FolderElementSelectorByName(objectName.trim(), (byte) 3);
       // the object name is trimmed before the lookup
      List subelements = folder.getContentList(ciSelector);
      if (subelements.size() == 0)
        throw new CSObjectNotFoundException("No object with the name " + objectName + " in folder " + folderUUID); // don't trim the object name in the exception
      Iterator objIter = subelements.iterator();
      Object obj;
      while (objIter.hasNext())
      {
        obj = objIter.next();
        if (objectClass.isAssignableFrom(obj.getClass()))
          return createCSObject(session, obj); // there should only be one such instance
      }
    }
    catch (DataNotFoundException notFound)
    {
      throw new CSObjectNotFoundException(notFound.toString());
    }
    catch (DataException de)
    {
      throw new CSException(de);
    }
    // Reached only when names matched but none of the matches had the requested class.
    throw new CSObjectNotFoundException("No object with the name " + objectName + " in folder " + folderUUID + " of the appropriate type");
  }


  /**
   * Path lookup restricted to Folder; an empty or separator-only path yields the root folder.
   */
  public CSFolder getFolderByPath(CSApiSession session, String path) throws CSObjectNotFoundException, CSSecurityException
  {
    initSession(session);
    CSFolder folder =(CSFolder) getObjectByPath(session, path, (folderClass == null) ? (folderClass = classForName("com.lansadex.content.data.Folder")) : folderClass);
    return folder;
  }

  /**
   * UID or UUID lookup restricted to Folder, with a READ check on the folder itself.
   */
  public CSFolder getFolderByUUID(CSApiSession session, String folderUUID) throws CSObjectNotFoundException, CSSecurityException
  {
    initSession(session);
    CSFolder folder =(CSFolder) getObjectByUUID(session, folderUUID, (folderClass == null) ? (folderClass = classForName("com.lansadex.content.data.Folder")) : folderClass);
    return folder;
  }

  /**
   * Returns only Folder children of the given folder, without descending further.
   */
  public List getSubfolders(CSApiSession session, String folderUUID)
  {
    initSession(session);
    List subfolders = getFolderContents(session, folderUUID, (folderClass == null) ? (folderClass = classForName("com.lansadex.content.data.Folder")) : folderClass);
    return subfolders;
  }

  /**
   * Returns only ContentItem children. Each is converted through getVersionedContentItem, so an
   * item checked out by another user shows its latest archived version.
   */
  public List getContentItems(CSApiSession session, String folderUUID) throws CSObjectNotFoundException, CSSecurityException
  {
    initSession(session);
    List contentItems = getFolderContents(session, folderUUID, (contentItemClass == null) ? (contentItemClass = classForName("com.lansadex.content.data.ContentItem")) : contentItemClass);
    return contentItems;
  }

  /**
   * Path lookup restricted to ContentItem, converted with the version switch of
   * getVersionedContentItem.
   */
  public CSContentItem getContentItemByPath(CSApiSession session, String path) throws CSObjectNotFoundException, CSSecurityException
  {
    initSession(session);
    CSContentItem contentItem = (CSContentItem) getObjectByPath(session, path, (contentItemClass == null) ? (contentItemClass = classForName("com.lansadex.content.data.ContentItem")) : contentItemClass);
    return contentItem;
  }

  /**
   * UID or UUID lookup of a content item, with READ checked on its containing folder.
   */
  public CSContentItem getContentItemByUUID(CSApiSession session, String uuid)
  {
    initSession(session);
    CSContentItem contentItem = (CSContentItem) getObjectByUUID(session, uuid, (contentItemClass == null) ? (contentItemClass = classForName("com.lansadex.content.data.ContentItem")) : contentItemClass);
    return contentItem;
  }

  /**
   * Lists a folder's direct content items whose data entry template has the UUID detUUID, after a
   * READ check on the folder. Each match is converted with createCSObject.
   */
  public List getContentItemsForDataEntryTemplate(CSApiSession session, final String detUUID, String folderUUID) throws CSObjectNotFoundException, CSSecurityException
  {
    initSession(session);
    Site site = getSite(session);
    List csObjects = new ArrayList();
    try
    {
      Folder folder = (Folder) site.getUniqueObject(folderUUID);
      checkPermission(session, folder, Permission.READ);
      final String checkDET = detUUID;
      // The anonymous selector rejects non-items and items of another type. A DataException while
      // reading an item's type also rejects it, so such items are left out rather than failing the
      // whole listing.
      FolderElementSelector ciSelector = new FolderElementSelector()
      {
        public boolean accepts(Folderable element)
        {
          try
          {
            if (!(element instanceof ContentItem))
              return false;
            ContentItem item = (ContentItem) element;
            ContentType det = item.getContentType();
            if (!det.getUUID().equals(checkDET))
              return false;
          }
          catch (DataException de)
          {
            return false;
          }
          return true;
        }
      };
      List subelements = folder.getContentList(ciSelector);
      Iterator iter = subelements.iterator();
      while (iter.hasNext())
      {
        Object subelement = iter.next();
        csObjects.add(createCSObject(session, subelement));
      }
    }
    catch (DataNotFoundException notFound)
    {
      throw new CSObjectNotFoundException(notFound.toString());
    }
    catch (DataException de)
    {
      throw new CSException(de);
    }
    catch (ContentRuntimeException cre)
    {
      throw new CSException(cre);
    }
    return csObjects;
  }


  /**
   * Builds version and publication details for a content item or presentation template; any other
   * type is reported as not found. Checkout state comes from the active version, checkin data from
   * the latest archive, and the published, expired and unexpired flags from a replay of the
   * version's events. User ids are portal object ids, with -1 where no user applies.
   */
  public CSContentItemDetails getContentItemDetails(CSApiSession session, String uuid)
  {
    initSession(session);
    Site site = getSite(session);
    try
    {
      Object obj = getObjectByID(site, uuid);
      if (!((contentItemClass == null) ? (contentItemClass = classForName("com.lansadex.content.data.ContentItem")) : contentItemClass).isAssignableFrom(obj.getClass())
       && !((templateClass == null) ? (templateClass = classForName("com.lansadex.content.data.Template")) : templateClass).isAssignableFrom(obj.getClass()))
        throw new CSObjectNotFoundException("Object " + uuid + "  is of the wrong type " + obj.getClass().getName());

      // Both accepted types are handled as Folderable for version access and as Publishable for
      // the publishable flag.
      Folderable item = (Folderable) obj;
      CSContentItemDetails csItemDetails = new CSContentItemDetails();
      Version version = item.getVersion();
      csItemDetails.setLatestVersionNumber(version.getVersionNumber().toString());
      csItemDetails.setIsPublishable(((Publishable) item).isPublishable());

      // The checked-out flag read here decides which source fills the latest checkout fields
      // below.
      ActiveVersion activeVersion = item.getVersion().getActiveVersion();
      boolean isCheckedOut = activeVersion.isCheckedOut();
      csItemDetails.setIsCheckedOut(isCheckedOut);
      csItemDetails.setLatestModifiedDate(item.getVersion().getModifiedDate());


      AccountUser user = null;
      if (isCheckedOut)
      {
        // While the item is checked out, the latest checkout user and date come straight from the
        // active version.
        user = activeVersion.getCheckoutUser();
        csItemDetails.setLatestCheckoutUserId(user.getPortalObjectId());
        csItemDetails.setLatestCheckoutDate(activeVersion.getCheckoutDate());
      }
      try
      {
        // Errors anywhere in this archive block fall to the catch below, which resets only the
        // checkin fields; values already set above stay.
        ArchivedVersion archivedVersion = version.getLatestArchive();
        if (archivedVersion != null)
        {
          csItemDetails.setLatestVersionComments(archivedVersion.getCheckinComments());
          csItemDetails.setLatestCheckinDate(archivedVersion.getCheckinDate());
          // The modified date reported is the later of the version's modified date and the last
          // checkin. For example, modified at time 1000 and checked in at 1500 reports 1500.
          if (archivedVersion.getCheckinDate().getTime() > csItemDetails.getLatestModifiedDate().getTime())
            csItemDetails.setLatestModifiedDate(archivedVersion.getCheckinDate());

          CSFactory.debugLog("ARCHIVED VERSIONS IS " + archivedVersion);
          CSFactory.debugLog("ARCHIVED VERSIONS CREATED " + archivedVersion.getCreatedDate());
          CSFactory.debugLog("ARCHIVED VERSIONS MODIFIED " + archivedVersion.getModifiedDate());
          CSFactory.debugLog("ARCHIVED VERSIONS CHECKIN " + archivedVersion.getCheckinDate());

          // A null checkin user also clears the checkin date, so a checkin date is only reported
          // alongside a user.
          user = archivedVersion.getCheckinUser();
          if (user == null)
          {
            csItemDetails.setLatestCheckinUserId(-1);
            csItemDetails.setLatestCheckinDate(null);
          }
          else
          {
            csItemDetails.setLatestCheckinUserId(user.getPortalObjectId());
          }

          // When the item is not checked out, the last checkout is inferred from the last checkin.
          // The checkin user and the archive's creation date stand in for the checkout user and
          // date.
          if (!isCheckedOut)
          {
            if (user == null)
            {
              csItemDetails.setLatestCheckoutUserId(-1);
              csItemDetails.setLatestCheckoutDate(null);
            }
            else
            {
              csItemDetails.setLatestCheckoutUserId(user.getPortalObjectId());
              csItemDetails.setLatestCheckoutDate(archivedVersion.getCreatedDate());
            }
          }
        }
        else
        {
          // With no archive, the checkin fields are -1 and null, and the checkout fields keep
          // whatever was set above.
          csItemDetails.setLatestCheckinUserId(-1);
          csItemDetails.setLatestCheckinDate(null);
        }
      }
      catch (Exception bandaid)
      {
        // Printed to standard output; the details are still returned, with the checkin fields
        // cleared.
        bandaid.printStackTrace(System.out);
        csItemDetails.setLatestCheckinUserId(-1);
        csItemDetails.setLatestCheckinDate(null);
      }

      // The flags start false and the publish user at -1, then each event updates them in the
      // order getEvents returns, so the final state reflects the last relevant event.
      Iterator events = version.getEvents().iterator();
      csItemDetails.setIsPublished(false);
      csItemDetails.setIsCurrentlyPublished(false);
      csItemDetails.setIsExpired(false);
      csItemDetails.setIsUnexpired(false );
      csItemDetails.setLatestPublishUserId(-1);

      while (events.hasNext())
      {
        VersionEvent event = (VersionEvent)events.next();
        if (event.getType() == VersionEvent.Types.PUBLISH)
        {
          // Each PUBLISH event overwrites the date and user, so the last one in order wins. A
          // PUBLISH whose user is null keeps the user id from an earlier event, or -1.
          csItemDetails.setIsPublished(true);
          csItemDetails.setIsCurrentlyPublished(true);
          csItemDetails.setLatestPublishDate(event.getDate());
          try
          {
            // the publishing user may not be resolvable; fall back to -1
            if (event.getUser() != null)
            {
              csItemDetails.setLatestPublishUserId(event.getUser().getPortalObjectId());
            }
          }
          catch (Exception e)
          {
            csItemDetails.setLatestPublishUserId(-1);
          }
        }
        else if (event.getType() == VersionEvent.Types.EXPIRE)
        {
          // Expiring clears currently published but keeps isPublished, so the item still counts as
          // having been published.
          csItemDetails.setIsExpired(true);
          csItemDetails.setIsCurrentlyPublished(false);
        }
        else if (event.getType() == VersionEvent.Types.UNEXPIRE)
        {
          // Unexpiring restores currently published only if a PUBLISH came earlier. PUBLISH,
          // EXPIRE, UNEXPIRE ends with published, currently published and unexpired true and
          // expired false. EXPIRE then UNEXPIRE alone leaves currently published false.
          csItemDetails.setIsExpired(false);
          csItemDetails.setIsUnexpired(true);
          if (csItemDetails.isPublished())
            csItemDetails.setIsCurrentlyPublished(true);
        }
      }
      return csItemDetails;
    }
    catch (DataException de)
    {
      throw new CSException(de);
    }
    catch (ContentRuntimeException cre)
    {
      throw new CSException(cre);
    }
  }

  /**
   * Lists ContentType children of the folder given as a CSFolder; only its UUID is used.
   */
  public List getDataEntryTemplates(CSApiSession session, CSFolder csFolder)
  {
    initSession(session);
    List dataEntryTemplates = getFolderContents(session, csFolder.getUUID(), (contentTypeClass == null) ? (contentTypeClass = classForName("com.lansadex.content.data.ContentType")) : contentTypeClass);
    return dataEntryTemplates;
  }

  /**
   * The same listing, keyed by folder UUID.
   */
  public List getDataEntryTemplates(CSApiSession session, String folderUUID)
  {
    initSession(session);
    List dataEntryTemplates = getFolderContents(session, folderUUID, (contentTypeClass == null) ? (contentTypeClass = classForName("com.lansadex.content.data.ContentType")) : contentTypeClass);
    return dataEntryTemplates;
  }

  /**
   * Path lookup restricted to ContentType.
   */
  public CSDataEntryTemplate getDataEntryTemplateByPath(CSApiSession session, String path)
  {
    initSession(session);
    CSDataEntryTemplate dataEntryTemplate = (CSDataEntryTemplate) getObjectByPath(session, path, (contentTypeClass == null) ? (contentTypeClass = classForName("com.lansadex.content.data.ContentType")) : contentTypeClass);
    return dataEntryTemplate;
  }

  /**
   * UID or UUID lookup restricted to ContentType, with READ checked on its containing folder.
   * attachPresentationTemplate also uses it to read the attached template UUID.
   */
  public CSDataEntryTemplate getDataEntryTemplateByUUID(CSApiSession session, String uuid)
  {
    initSession(session);
    CSDataEntryTemplate dataEntryTemplate = (CSDataEntryTemplate) getObjectByUUID(session, uuid, (contentTypeClass == null) ? (contentTypeClass = classForName("com.lansadex.content.data.ContentType")) : contentTypeClass);
    return dataEntryTemplate;
  }

  /**
   * Returns the data entry template of a content item. Unlike getObjectByUUID, no READ check is
   * made on the item or the template. The item's content type is read without
   * getVersionedContentItem.
   */
  public CSDataEntryTemplate getDataEntryTemplateForItem(CSApiSession session, String itemUUID)
  {
    initSession(session);
    CSDataEntryTemplate csType = null;
    try
    {
      Site site = getSite(session);
      ContentItem item = (ContentItem) getObjectByID(site, itemUUID);
      ContentType type = item.getContentType();
      csType = (CSDataEntryTemplate) createCSObject(session, type);
    }
    catch (DataException de)
    {
      throw new CSException(de);
    }
    catch (ContentRuntimeException cre)
    {
      throw new CSException(cre);
    }
    return csType;
  }


  /**
   * Lists Template children of the folder.
   */
  public List getPresentationTemplates(CSApiSession session, String folderUUID)
  {
    initSession(session);
    List dataEntryTemplates = getFolderContents(session, folderUUID, (templateClass == null) ? (templateClass = classForName("com.lansadex.content.data.Template")) : templateClass);
    return dataEntryTemplates;
  }

  /**
   * Path lookup restricted to Template.
   */
  public CSPresentationTemplate getPresentationTemplateByPath(CSApiSession session, String path)
  {
    initSession(session);
    CSPresentationTemplate presentationTemplate = (CSPresentationTemplate) getObjectByPath(session, path, (templateClass == null) ? (templateClass = classForName("com.lansadex.content.data.Template")) : templateClass);
    return presentationTemplate;
  }

  /**
   * UID or UUID lookup restricted to Template; unlike its siblings, it does not call initSession
   * here.
   */
  public CSPresentationTemplate getPresentationTemplateByUUID(CSApiSession session, String uuid)
  {
    CSPresentationTemplate presentationTemplate = (CSPresentationTemplate) getObjectByUUID(session, uuid, (templateClass == null) ? (templateClass = classForName("com.lansadex.content.data.Template")) : templateClass);
    return presentationTemplate;
  }


  /**
   * Lists SelectionList children of the folder.
   */
  public List getSelectionLists(CSApiSession session, String folderUUID)
  {
    initSession(session);
    List selectionLists = getFolderContents(session, folderUUID, (selectionListClass == null) ? (selectionListClass = classForName("com.lansadex.content.data.SelectionList")) : selectionListClass);
    return selectionLists;
  }

  /**
   * Path lookup restricted to SelectionList.
   */
  public CSSelectionList getSelectionListByPath(CSApiSession session, String path)
  {
    initSession(session);
    CSSelectionList selectionList = (CSSelectionList) getObjectByPath(session, path, (selectionListClass == null) ? (selectionListClass = classForName("com.lansadex.content.data.SelectionList")) : selectionListClass);
    return selectionList;
  }

  /**
   * UID or UUID lookup restricted to SelectionList, with READ checked on its containing folder.
   */
  public CSSelectionList getSelectionListByUUID(CSApiSession session, String uuid)
  {
    initSession(session);
    CSSelectionList selectionList = (CSSelectionList) getObjectByUUID(session, uuid, (selectionListClass == null) ? (selectionListClass = classForName("com.lansadex.content.data.SelectionList")) : selectionListClass);
    return selectionList;
  }


  /**
   * Maps an internal Role to the API role string by identity comparison; any role not listed,
   * including null, falls back to NOACCESS. The internal SECTION_ADMINISTRATOR is exposed as
   * FOLDER_ADMINISTRATOR.
   */
  protected String getStringCSRoleType(Role role)
  {
    String csRole = CSRoleType.NOACCESS;
    if (role == Role.NOACCESS)
      csRole = CSRoleType.NOACCESS;
    else if (role == Role.SUBMITTER)
      csRole = CSRoleType.SUBMITTER;
    else if (role == Role.CONTRIBUTOR)
      csRole = CSRoleType.CONTRIBUTOR;
    else if (role == Role.EDITOR)
      csRole = CSRoleType.EDITOR;
    else if (role == Role.PRODUCER)
      csRole = CSRoleType.PRODUCER;
    else if (role == Role.SECTION_ADMINISTRATOR)
      csRole = CSRoleType.FOLDER_ADMINISTRATOR;
    else if (role == Role.ADMINISTRATOR)
      csRole = CSRoleType.ADMINISTRATOR;

    return csRole;
  }

  /**
   * Inverse of getStringCSRoleType: FOLDER_ADMINISTRATOR maps back to SECTION_ADMINISTRATOR. An
   * unrecognized string becomes NOACCESS, so a misspelled role grants no access instead of
   * failing. A null string throws NullPointerException at the first equals.
   */
  protected Role getRoleFromString(String csRole)
  {
    Role role = Role.NOACCESS;

    if (csRole.equals(CSRoleType.NOACCESS))
      role = Role.NOACCESS;
    else if (csRole.equals(CSRoleType.SUBMITTER))
      role = Role.SUBMITTER;
    else if (csRole.equals(CSRoleType.CONTRIBUTOR))
      role = Role.CONTRIBUTOR;
    else if (csRole.equals(CSRoleType.EDITOR))
      role = Role.EDITOR;
    else if (csRole.equals(CSRoleType.PRODUCER))
      role = Role.PRODUCER;
    else if (csRole.equals(CSRoleType.FOLDER_ADMINISTRATOR))
      role = Role.SECTION_ADMINISTRATOR;
    else if (csRole.equals(CSRoleType.ADMINISTRATOR))
      role = Role.ADMINISTRATOR;

    return role;
  }

  /**
   * Returns an effective ACL as a map from Integer portal id to API role string: a folder's own,
   * or for any other Folderable, that of its containing folder. Group ids are stored negated so
   * users and groups share one key space: user 17 is key 17, group 17 is key -17. Keys that are
   * PortalId rather than Account are skipped, and no permission check is made.
   */
  public Map getACL(CSApiSession session, String uuid)
  {
    initSession(session);
    HashMap outputMap = null;

    try
    {
      Site site = getSite(session);
      Object obj = getObjectByID(site, uuid);
      Folder folder = null;
      // Objects that cannot live in a folder have no ACL here and raise CSException.
      if (!(obj instanceof Folderable))
        throw new CSException("getACL() argument must be the uuid of an object that can live in a folder");
      if (!(obj instanceof Folder))
        folder = ((Folderable)obj).getContainer();
      else
        folder = (Folder) obj;

      outputMap = new HashMap();
      Map effectiveACL = folder.getEffectiveACL();
      Set keys = effectiveACL.keySet();
      Iterator iter = keys.iterator();
      while (iter.hasNext())
      {
        Object key = iter.next();
        if (key instanceof Account)
        {
          Account account = (Account) key;
          int portalId = account.getPortalObjectId();

          Role role = (Role) effectiveACL.get(account);
          String csRole = getStringCSRoleType(role);
          // AccountGroup is tested on the key itself; every other Account is treated as a user.
          if (account instanceof AccountGroup)
            outputMap.put(new Integer(-portalId), csRole);
          else
            outputMap.put(new Integer(portalId), csRole);
        }
        else if (key instanceof PortalId)
        {

        }
      }
    }
    catch (DataException de)
    {
      throw new CSException(de);
    }
    catch (ContentRuntimeException cre)
    {
      throw new CSException(cre);
    }
    return outputMap;
  }

  /**
   * Sets a folder's ACL from the encoding getACL returns: a positive key is a user id, and any
   * other key a group whose id is the key negated. For {5: EDITOR, -9: SUBMITTER}, user 5 becomes
   * editor and group 9 submitter. Role strings go through getRoleFromString, so an unknown string
   * becomes NOACCESS. The translated map is applied through ContentSecurityManager and saved with
   * a DataEditor.
   */
  public void setACL(CSApiSession session, String folderUUID, Map inputACLMap) throws CSObjectNotFoundException
  {
    initSession(session);
    try
    {
      Site site = getSite(session);
      AccountToolbox toolbox = site.getAccountToolbox();
      Object obj = site.getUniqueObject(folderUUID);

      // Only a Folder carries an ACL here; any other object is reported as not found.
      if (!(obj instanceof Folder))
        throw new CSObjectNotFoundException("setACL() requires a Folder UUID argument");
      Folder folder = (Folder) obj;

      Map outputACLMap = new HashMap();
      Set keys = inputACLMap.keySet();
      Iterator iter = keys.iterator();
      while (iter.hasNext())
      {
        // Keys must be Integer and values String.
        Integer key = (Integer) iter.next();
        PortalId pid = null;
        // A key of 0 falls to the group branch, where negating it still gives 0.
        if (key.intValue() > 0) // positive keys are users, negative keys are groups
          pid = new PortalId(1, key.intValue());
        else
          pid = new PortalId(2, -key.intValue());
        // Each id becomes an Account through the UUID of its PortalId, so users and groups are
        // looked up the same way.
        Account account = toolbox.getPortalAccount(pid.getUUID());
        String csRole = (String) inputACLMap.get(key);
        Role role = getRoleFromString(csRole);
        outputACLMap.put(account, role);
      }
      // The editor is created before setACL and closed in finally, so close is reached even when
      // setACL or save fails.
      DataEditor editor = new DataEditor(folder);
      try
      {
        ContentSecurityManager.setACL(folder, outputACLMap);
        editor.save();
      }
      finally
      {
        editor.close();
      }

    }
    catch (DataNotFoundException de)
    {
      throw new CSObjectNotFoundException(de);
    }
    catch (ContentSecurityException cse)
    {
      throw new CSSecurityException(cse);
    }
    catch (DataException de)
    {
      throw new CSException(de);
    }
    catch (ContentRuntimeException cre)
    {
      throw new CSException(cre);
    }
  }


  /**
   * Renames any Editable that is also Nameable. The name must not be null or blank after trimming,
   * but the untrimmed text is what gets checked against getNameMaxLength and stored. For a content
   * item, the rename proceeds only when its active version reports checked out. Duplicate names
   * become CSDuplicateNameException, a lock conflict CSIllegalStateException, and a denied
   * permission CSSecurityException.
   */
  public void renameObject(CSApiSession session, String uuid, String newName)
  {
    initSession(session);
    Editable editable = null;

    try
    {
      if (newName == null || newName.trim().length() == 0)
        throw new CSIllegalArgumentException("Name cannot be null");

      Site site = getSite(session);
      editable = (Editable) getObjectByID(site, uuid);

      if (editable != null)
      {
        if (editable instanceof ContentItem)
        {
          ContentItem checkItem = (ContentItem) editable;
          ActiveVersion activeVersion = checkItem.getVersion().getActiveVersion();
          boolean isCheckedOut = activeVersion.isCheckedOut();
          if (!isCheckedOut)
            throw new CSIllegalStateException("ContentItem is checked out.");
        }

        // Unlock then edit is the same sequence that moveToFolder, savePropertyValues and the
        // template and image updates use before changing an object.
        editable.unlock();
        editable.edit();

        Nameable nameable = (Nameable) editable;

        // The length is checked after edit has begun, so a too-long name leaves through the
        // finally block, which cancels the edit. For example, with a limit of 64, a 70-character
        // name is refused.
        if (newName.length() > nameable.getNameMaxLength())
          throw new CSIllegalArgumentException("Name " + newName + " exceeds the limit of " + nameable.getNameMaxLength() + " characters." );

        nameable.setName(newName);

        editable.save();
      }
    }
    catch (DataNotFoundException dnfe)
    {
      throw new CSObjectNotFoundException(dnfe);
    }
    catch (DataDuplicateItemNameException ddine)
    {
      throw new CSDuplicateNameException(ddine);
    }
    catch (DataDuplicateItemException ddie)
    {
      throw new CSDuplicateNameException(ddie);
    }
    catch (DataLockedException dle)
    {
      throw new CSIllegalStateException(dle);
    }
    catch (ContentSecurityException cse)
    {
      throw new CSSecurityException(cse);
    }
    catch (DataMissingItemNameException dmine)
    {
      throw new CSIllegalArgumentException(dmine);
    }
    catch (DataException de)
    {
      throw new CSException(de);
    }
    catch (ContentRuntimeException cre)
    {
      throw new CSException(cre);
    }
    finally
    {
      // cancel runs on every exit, including after a successful save. If cancel throws, its
      // CSException replaces any exception already leaving the method.
      if (editable != null)
      {
        try
        {
          editable.cancel();
        }
        catch (DataException de)
        {
          throw new CSException(de);
        }
      }
    }
  }

  /**
   * Moves an Editable Folderable into the folder at folderPath; a content item that is checked out
   * cannot be moved. Exactly / means the root; any other text is resolved from the root as a raw
   * path restricted to Folder, without normalizePath. The destination is therefore known before
   * the object is put into edit, and a missing one becomes CSObjectNotFoundException.
   */
  public void moveToFolder(CSApiSession session, String objUUID, String folderPath)
  {
    initSession(session);
    Editable editable = null;
    try
    {
      Site site = getSite(session);
      editable = (Editable) getObjectByID(site, objUUID);

      if (editable != null)
      {
        if (editable instanceof ContentItem)
        {
          ContentItem checkItem = (ContentItem) editable;
          ActiveVersion activeVersion = checkItem.getVersion().getActiveVersion();
          boolean isCheckedOut = activeVersion.isCheckedOut();
          if (isCheckedOut)
            throw new CSIllegalStateException("ContentItem is checked out.");
        }
        Folder newFolder;
        if (folderPath.equals(PATH_SEP))
          newFolder = site.getRootFolder();
        else
          newFolder = (Folder) site.getRootFolder().getObjectByPath(folderPath, (folderClass == null) ? (folderClass = classForName("com.lansadex.content.data.Folder")) : folderClass);

        editable.unlock();
        editable.edit();

        Folderable folderable = (Folderable) editable;
        // Changing the container is the move itself. It takes effect with the save below, and the
        // finally cancel follows it.
        folderable.setContainer(newFolder);

        editable.save();
      }
    }
    catch (DataNotFoundException dnfe)
    {
      throw new CSObjectNotFoundException(dnfe);
    }
    catch (DataLockedException dle)
    {
      throw new CSIllegalStateException(dle);
    }
    catch (DataEditPermissionDeniedException depde)
    {
      throw new CSSecurityException(depde);
    }
    catch (ContentSecurityException cse)
    {
      throw new CSSecurityException(cse);
    }
    catch (DataException de)
    {
      throw new CSException(de);
    }
    catch (ContentRuntimeException cre)
    {
      throw new CSException(cre);
    }
    finally
    {
      if (editable != null)
      {
        try
        {
          editable.cancel();
        }
        catch (DataException de)
        {
          throw new CSException(de);
        }
      }
    }
  }

  /**
   * Deletes an Editable object by UID or UUID, refusing content items whose active version is
   * checked out. Unlike rename and move, no edit or cancel happens here; delete is called
   * directly. A lock conflict becomes CSIllegalStateException and a denied permission
   * CSSecurityException.
   */
  public void delete(CSApiSession session, String uuid)
  {
    initSession(session);
    try
    {
      Site site = getSite(session);
      Editable obj = (Editable) getObjectByID(site, uuid);
      if (obj != null)
      {
        if (obj instanceof ContentItem)
        {
          ContentItem checkItem = (ContentItem) obj;
          ActiveVersion activeVersion = checkItem.getVersion().getActiveVersion();
          boolean isCheckedOut = activeVersion.isCheckedOut();
          if (isCheckedOut)
            throw new CSIllegalStateException("ContentItem is checked out.");
        }
        obj.delete();
      }

    }
    catch (DataNotFoundException dnfe)
    {
      throw new CSObjectNotFoundException(dnfe);
    }
    catch (DataLockedException dle)
    {
      throw new CSIllegalStateException(dle);
    }
    catch (DataEditPermissionDeniedException depde)
    {
      throw new CSSecurityException(depde);
    }
    catch (ContentSecurityException cse)
    {
      throw new CSSecurityException(cse);
    }
    catch (DataException de)
    {
      throw new CSException(de);
    }
    catch (ContentRuntimeException cre)
    {
      throw new CSException(cre);
    }
  }


  /**
   * Creates a folder named name under the folder with parentUUID and returns it converted. A
   * permission denial keeps only its message, a duplicate name becomes CSDuplicateNameException, a
   * missing name CSIllegalArgumentException, and an unknown parent CSObjectNotFoundException.
   */
  public CSFolder createFolder(CSApiSession session, String name, String parentUUID)
  {
    initSession(session);
    Site site = getSite(session);
    Folder folder = null;
    CSFolder csFolder = null;

    try
    {
      Folder parent = (Folder) site.getUniqueObject(parentUUID);

      folder = site.createFolder();
      folder.setName(name);
      folder.setContainer(parent);

      // The folder is converted only after save, and the finally cancel still runs afterwards.
      folder.save();
      csFolder = (CSFolder)(createCSObject(session, folder));
    }
    catch (DataEditPermissionDeniedException denied)
    {
      throw new CSSecurityException(denied.getMessage());
    }
    catch (DataDuplicateItemNameException ddine)
    {
      throw new CSDuplicateNameException(ddine);
    }
    catch (DataDuplicateItemException ddie)
    {
      throw new CSDuplicateNameException(ddie);
    }
    catch (DataMissingItemNameException dmine)
    {
      throw new CSIllegalArgumentException(dmine);
    }
    catch (DataItemUuidNotFoundException diunfe)
    {
      throw new CSObjectNotFoundException(diunfe);
    }
    catch (ContentSecurityException cse)
    {
      throw new CSSecurityException(cse);
    }
    catch (DataException de)
    {
      throw new CSException(de);
    }
    catch (ContentRuntimeException cre)
    {
      throw new CSException(cre);
    }
    finally
    {
      if (folder != null)
      {
        try
        {
          folder.cancel();
        }
        catch (DataException de)
        {
          throw new CSException(de);
        }
      }
    }
    return csFolder;
  }

  /**
   * Converts an internal object into its API transfer object. The first matching branch decides,
   * in the order Folder, ContentItem, ContentType, Template, SelectionList; any other class raises
   * CSException, and null returns null. Each branch copies the name, the UUID, the path joined
   * with / and, where there is one, the containing folder UUID, then adds its type's own fields.
   */
  protected CSObject createCSObject(CSApiSession session, Object obj) throws DataException
  {
    if (obj == null)
      return null;
    CSObject csObj = null;
    if (obj instanceof Folder)
    {
      Folder folder = (Folder) obj;
      CSFolder csFolder = new CSFolder();
      csFolder.setName(folder.getName());
      csFolder.setUUID(folder.getUUID());
      // The folder gets both the joined path string and the path array.
      csFolder.setPath(folder.getPath(PATH_SEP));
      csFolder.setIsRoot(folder.isRoot());
      csFolder.setPathArray(folder.getPath());
      Folder parentFolder = folder.getContainer();

      // A root folder never reports a containing folder, even if getContainer returns one.
      if (parentFolder != null && !(folder.isRoot()))
        csFolder.setContainingFolderUUID(parentFolder.getUUID());

      // Collects, as Integers, the portlet object id of every PortletConfig attached to the
      // folder; a null set leaves the list empty.
      ArrayList portletIdList = new ArrayList();
      PortletId portletId = null;
      Set portletConfigs = folder.getPortletConfigs();
      if (portletConfigs != null)
      {
        Iterator iter = portletConfigs.iterator();
        while (iter.hasNext())
        {
          PortletConfig config = (PortletConfig) iter.next();
          portletId = config.getPortletId();
          Integer objId = new Integer(portletId.objectId);
          portletIdList.add(objId);
        }
      }
      csFolder.setAssociatedPortletIdList(portletIdList);
      csObj = csFolder;
    }
    else if (obj instanceof ContentItem)
    {
      ContentItem item = (ContentItem) obj;

      // Now we map the ContentItem to the appropriate version
      item = getVersionedContentItem(session, item);

      // From here on item may be an archived copy, so the name, path, URLs and property values
      // describe the version this session should see.
      CSContentItem csItem = new CSContentItem();
      csItem.setName(item.getName());
      csItem.setUUID(item.getUUID());
      csItem.setPath(item.getPath(PATH_SEP));
      // The data entry template UUID is set only when the item has a content type.
      if (item.getContentType() != null)
        csItem.setDataEntryTemplateUUID(item.getContentType().getUUID());

      URL urlItemPublish = item.getPublishingUrl();
      if (urlItemPublish != null)
        csItem.setPublishingUrl(urlItemPublish.toString());

      URL urlItemPreview = item.getPreviewUrl();
      if (urlItemPreview != null)
        csItem.setPreviewUrl(urlItemPreview.toString());

      // The editor URL comes from getContentItemEditorUrl, which checks READ on the item.
      // Converting a content item therefore fails with CSSecurityException for a user without
      // READ.
      csItem.setEditorUrl(getContentItemEditorUrl(session, csItem.getUUID()));
      // The publishable flag is taken from the item's content type, not from the item.
      csItem.setIsPublishable(item.getContentType().isPublishable());

      Folder parentFolder = item.getContainer();
      if (parentFolder != null)
        csItem.setContainingFolderUUID(parentFolder.getUUID());

      // Every property declared by the content type is included, each value mapped to client form
      // by mapToCSPropertyValue with the property's API type key. The site is resolved again for
      // each property.
      ContentType type = item.getContentType();
      List propList = type.getPropertyList();
      Iterator iter = propList.iterator();
      while (iter.hasNext())
      {
        StructuredType.Property prop = (StructuredType.Property) iter.next();
        String propName = prop.getName();
        CSProperty csProp = createCSProperty(prop);
        Object propValue = mapToCSPropertyValue(getSite(session), item.getPropertyValue(propName), csProp.getPropertyType());
        csItem.addPropertyValue(csProp, propValue);
      }

      // 0 means no portlet. It stays 0 when the item has no config or no portlet id, or when
      // getPortletConfig is not implemented for it.
      csItem.setAssociatedPortletId(0);
      try
      {
        PortletConfig portletCfg = item.getPortletConfig();
        if (portletCfg != null)
        {
          PortletId portletId = portletCfg.getPortletId();
          if (portletId != null)
            csItem.setAssociatedPortletId(portletId.objectId);
        }
      }
      catch (NotImplementedYetException niy)
      {
        // not supported for this item; the portlet id stays 0
      }

      csObj = csItem;
    }
    else if (obj instanceof ContentType)
    {
      // Besides its properties, a data entry template reports the presentation template attached
      // to it, if any.
      ContentType item = (ContentType) obj;
      CSDataEntryTemplate csType = new CSDataEntryTemplate();
      csType.setName(item.getName());
      csType.setUUID(item.getUUID());
      csType.setPath(item.getPath(PATH_SEP));
      csType.setIsPublishable(item.isPublishable());

      Folder parentFolder = item.getContainer();
      if (parentFolder != null)
        csType.setContainingFolderUUID(parentFolder.getUUID());

      Iterator props = item.getPropertyList().iterator();
      while (props.hasNext())
      {
        StructuredType.Property prop = (StructuredType.Property) props.next();
        CSProperty csProp = createCSProperty(prop);
        csType.addProperty(csProp);
      }

      // Only the first template selected for this type is reported; with none, the attached
      // template UUID is left unset.
      TemplateSelectorByType selector = new TemplateSelectorByType(item);
      Iterator pts = getSite(session).getTemplateToolbox().getTemplatesSelected(selector);
      if (pts.hasNext())
      {
        Template ptTemplate = (Template) pts.next(); // assume only one item will be returned
        csType.setAttachedPresentationTemplateUUID(ptTemplate.getUUID());
      }

      csObj = csType;
    }
    else if (obj instanceof Template)
    {
      Template template = (Template) obj;
      CSPresentationTemplate csTemplate = new CSPresentationTemplate();
      csTemplate.setName(template.getName());
      csTemplate.setUUID(template.getUUID());
      csTemplate.setPath(template.getPath(PATH_SEP));

      Folder parentFolder = template.getContainer();
      if (parentFolder != null)
        csTemplate.setContainingFolderUUID(parentFolder.getUUID());

      // isCompletePage is exposed as the publishable-page flag.
      csTemplate.setIsPublishablePage(template.isCompletePage());
      csTemplate.setIsSearchable(template.isSearchable());
      csTemplate.setExtension(template.getExtension());

      // A template with no data entry template gets null set explicitly.
      if (template.getContentType() != null)
        csTemplate.setDataEntryTemplateUUID(template.getContentType().getUUID());
      else
        csTemplate.setDataEntryTemplateUUID(null);

      csTemplate.setTemplateText(template.getText());
      if ( template.getPublishingUrl() != null)
        csTemplate.setPublishingUrl(template.getPublishingUrl().toString());
      if ( template.getPreviewUrl() != null)
        csTemplate.setPreviewUrl(template.getPreviewUrl().toString());
      // The published date, expired flag and publisher are read in turn. A DataException from one
      // of them leaves that field and those after it unset. No publisher gives user id 0 here,
      // whereas getContentItemDetails uses -1.
      try
      {
        csTemplate.setLastPublishedDate(template.getPublishedDate());
        csTemplate.setIsExpired(template.isExpired());
        AccountUser publishedUser = template.getPublishedUser();
        if (publishedUser != null)
          csTemplate.setLastPublishedUserId(publishedUser.getPortalObjectId());
        else
          csTemplate.setLastPublishedUserId(0);
      }
      catch (DataException notFound)
      {
        // no published date/user, do nothing.
      }

      // Same portlet rule as for content items: 0 unless a config with a portlet id is found.
      csTemplate.setAssociatedPortletId(0);
      try
      {
        PortletConfig portletCfg = template.getPortletConfig();
        if (portletCfg != null)
        {
          PortletId portletId = portletCfg.getPortletId();
          if (portletId != null)
            csTemplate.setAssociatedPortletId(portletId.objectId);
        }
      }
      catch (NotImplementedYetException niy)
      {
        // not supported for this template; the portlet id stays 0
      }
      csObj = csTemplate;
    }
    else if (obj instanceof SelectionList)
    {
      SelectionList selList = (SelectionList) obj;
      CSSelectionList csType = new CSSelectionList();
      csType.setName(selList.getName());
      csType.setUUID(selList.getUUID());
      csType.setPath(selList.getPath(PATH_SEP));

      Folder parentFolder = selList.getContainer();
      if (parentFolder != null)
        csType.setContainingFolderUUID(parentFolder.getUUID());

      // Values are copied in item order; only the value strings reach the client, not the item
      // objects.
      Iterator itemList = selList.getItemList().iterator();
      while (itemList.hasNext())
      {
        EnumeratedType.Item item = (EnumeratedType.Item)itemList.next();
        csType.addItem(item.getValue());
      }
      csObj = csType;
    }
    else
    {
      throw new CSException("Attempt to translate an unknown internal object type " + obj.getClass().toString());
    }
    return csObj;
  }


  /**
   * Describes a schema property for the API: name, description, display name and the data type's
   * key. A property whose data type is a SelectionList is reported as type.selectionlist, with the
   * list's UUID, whatever getTypeKey returned. Clients therefore see one key for every selection
   * list.
   */
  CSProperty createCSProperty(StructuredType.Property prop) throws DataException
  {

      CSProperty csProp = new CSProperty();
      csProp.setName(prop.getName());
      csProp.setDescription(prop.getDescription());
      DataType dataType = prop.getPropertyType();
      csProp.setPropertyType(dataType.getTypeKey());
      csProp.setDisplayName(prop.getDisplayName());
      if (dataType instanceof SelectionList)
      {
          csProp.setPropertyType("type.selectionlist");
          csProp.setSelectionListUUID(dataType.getUUID());
      }
      return csProp;

  }

  /**
   * Converts a value from the client into the internal form for a property of the given API type
   * key; null stays null. Collections of UUID strings and single UUID strings become ContentItems,
   * and file and image names become new property values holding only that name. Boolean, integer
   * and real values are only type-checked. Any other key, such as type.selectionlist, passes the
   * value through unchanged.
   */
  Object mapFromCSPropertyValue(Site site, Object obj, String type) throws DataException
  {
    if (obj == null)
      return null;
    else if (type.equals("type.collection"))
    {
      // Each element must be a String UUID naming a ContentItem. Another element type, or an id of
      // another kind of object, throws ClassCastException, which createContentItem and
      // savePropertyValues turn into CSIllegalArgumentException.
      Collection colStr = (Collection) obj;
      ArrayList newList = new ArrayList();
      if (colStr != null)
      {
        Iterator strIter = colStr.iterator();
        while (strIter.hasNext())
        {
          String itemUUID = (String) strIter.next();
          try
          {
            ContentItem item = (ContentItem) getObjectByID(site, itemUUID);

            newList.add(item);
          }
          catch (CSObjectNotFoundException notFound)
          {
            // An unknown UUID leaves getObjectByID as CSObjectNotFoundException and is rethrown as
            // an illegal argument naming the UUID.
            throw new CSIllegalArgumentException(itemUUID+ " is not a Content Item UUID.");
          }
        }
        obj = newList;
      }
      else
        obj = newList;
    }
    else if (type.equals("type.reference"))
    {
      // A single reference is resolved the same way as a collection element.
      String itemUUID = (String) obj;
      if (itemUUID != null)
      {
        try
        {
          ContentItem item = (ContentItem) getObjectByID(site, itemUUID);

          obj = item;
        }
        catch (CSObjectNotFoundException notFound)
        {
          throw new CSIllegalArgumentException(itemUUID+ " is not a Content Item UUID.");
        }
      }
      else  {
        obj = null;
      }
    }
    else if (type.equals("type.file"))
    {

      // Only the name is stored in the new value; the file content is written separately by
      // uploadFileProperty.
      ContentItemToolbox itemToolBox = site.getContentItemToolbox();
      FilePropertyValue filePropVal = itemToolBox.createFilePropertyValue();
      filePropVal.setName((String)obj);
      obj = filePropVal;
    }
    else if (type.equals("type.image"))
    {
      // Image values are built the same way, through createImagePropertyValue.
      ContentItemToolbox itemToolBox = site.getContentItemToolbox();
      ImagePropertyValue imagePropVal = itemToolBox.createImagePropertyValue();
      imagePropVal.setName((String)obj);
      obj = imagePropVal;
    }
    else if (type.equals("type.boolean"))
    {
      if (!(obj instanceof Boolean))
      {
        throw new CSIllegalArgumentException("Object " + obj + " is not a Boolean value.");
      }
    }
    else if (type.equals("type.integer"))
    {
      // The value must be exactly an Integer, so a Long 3 is refused here.
      if (!(obj instanceof Integer))
      {
        throw new CSIllegalArgumentException("Object " + obj + " is not an Integer value.");
      }
    }
    else if (type.equals("type.real"))
    {
      // Any Number is accepted, so Integer 3 passes as a real while Double 3.0 is refused as an
      // integer.
      if (!(obj instanceof Number))
      {
        throw new CSIllegalArgumentException("Object " + obj + " is not a numeric value.");
      }
    }
    return obj;
  }

  /**
   * Converts an internal property value into what the client receives, the reverse of
   * mapFromCSPropertyValue. Items become UUIDs, file and image values become their stored names,
   * and selection-list values become their first entry. Branch order matters: a collection-typed
   * value is turned into a list of UUIDs before the ArrayList test is reached, so it is never cut
   * down to one element.
   */
  Object mapToCSPropertyValue(Site site, Object obj, String type) throws DataException
  {
    if (type.equals("type.collection"))
    {
      ArrayList csVals = new ArrayList();
      Collection itemList = (Collection) obj;
      Iterator itemIter = itemList.iterator();
      while (itemIter.hasNext())
      {
        ContentItem item = (ContentItem) itemIter.next();
        // A null entry stays null at the same index, so positions in the list are preserved.
        if (item != null)
          csVals.add(item.getUUID());
        else
          csVals.add(null);
      }
      obj = csVals;
    }
    else if (type.equals("type.reference"))
    {
      ContentItem item = (ContentItem) obj;
      if (item != null)
        obj = item.getUUID();
      else
        obj = null;
    }
    else if (type.equals("type.file") || type.equals("type.image") || (obj instanceof FilePropertyValue))
    {
      // Any FilePropertyValue is reduced to its name, even when the key is neither file nor image;
      // the bytes are fetched separately through downloadFileProperty.
      FilePropertyValue fileProp = (FilePropertyValue) obj;
      if (fileProp != null)
        obj = fileProp.getName();
      else
        obj = null;
    }
    else if (type.equals("type.selectionlist") || obj instanceof ArrayList)
    {
      // Only the first entry is returned: [Red, Blue] becomes Red, and an empty list becomes null.
      // Any other ArrayList value gets the same treatment.
      List listVals = (List) obj;
      if (listVals.size() > 0)
        obj = listVals.get(0);
      else
        obj = null;
    }
    return obj;
  }

  /**
   * Creates a data entry template in the parent folder with the given properties and returns it
   * converted. Each property needs a non-blank name and a non-empty type key and is built by
   * getStructuredProperty; a null or empty list saves a template with no properties. Duplicate
   * property or item names become CSDuplicateNameException.
   */
  public CSDataEntryTemplate createDataEntryTemplate(CSApiSession session, String name, String parentUUID, List properties)
  {
    initSession(session);
    CSDataEntryTemplate csType = null;
    ContentType type = null;

    try
    {
      Site site = getSite(session);
      Folder parent = (Folder) site.getUniqueObject(parentUUID);

      type = site.getContentTypeToolbox().createContentType();
      type.setName(name);
      type.setContainer(parent);

      if (properties != null && properties.size() > 0)
      {
        List propList = new ArrayList();
        Iterator iter = properties.iterator();
        while (iter.hasNext())
        {
          CSProperty csProp = (CSProperty) iter.next();

          // A blank name or missing type on any property aborts creation before save.
          if (csProp.getName() == null || csProp.getName().trim().length() == 0)
            throw new CSIllegalArgumentException("Invalid Property Name ");
          if (csProp.getPropertyType() == null || csProp.getPropertyType().length() == 0)
            throw new CSIllegalArgumentException("Invalid Property Type for property " + csProp.getName());

          StructuredType.Property prop = getStructuredProperty(site, type, csProp);
          propList.add(prop);
        }
        // The whole list is set in one call after every property has been built.
        type.setPropertyList(propList);
      }
      type.save();
      csType = (CSDataEntryTemplate)createCSObject(session, type);
    }
    catch (DataDuplicatePropertyNameException dupName)
    {
      throw new CSDuplicateNameException(dupName);
    }
    catch (DataDuplicateItemNameException dupItemName)
    {
      throw new CSDuplicateNameException(dupItemName);
    }
    catch (DataDuplicateItemException dupItem)
    {
      throw new CSDuplicateNameException(dupItem);
    }
    catch (DataMissingItemNameException dmine)
    {
      throw new CSIllegalArgumentException(dmine);
    }
    catch (DataEditPermissionDeniedException denied)
    {
      throw new CSSecurityException(denied);
    }
    catch (DataItemUuidNotFoundException diunf)
    {
      throw new CSObjectNotFoundException(diunf);
    }
    catch (DataException de)
    {
      throw new CSException(de);
    }
    catch (ContentRuntimeException cre)
    {
      throw new CSException(cre);
    }
    finally
    {
      // The new type is cancelled on every exit, after save too. A cancel failure replaces any
      // exception already leaving the method.
      try
      {
        if (type != null)
          type.cancel();
      }
      catch (DataException de)
      {
        throw new CSException(de);
      }
     }

     return csType;
  }

  //NB : Caller has to cancel content type.
  StructuredType.Property getStructuredProperty(Site site, ContentType type, CSProperty csProp) throws DataException, CSException
  {
    // Builds a property on type without adding it to the type's list. A type.selectionlist
    // property needs a selection list UUID, resolved with getUniqueObject. Any other key must be
    // known to getTypeByKey, whose IllegalArgumentException for an unknown key becomes
    // CSIllegalArgumentException. The name, description and display name are copied once the
    // property exists.
    String propType = csProp.getPropertyType();
    StructuredType.Property prop;
    if (propType.equals("type.selectionlist"))
    {
      String selListUUID = csProp.getSelectionListUUID();
      if (selListUUID == null)
        throw new CSIllegalArgumentException("Selection list property contains a null selection list UUID.");
      SelectionList selList = (SelectionList) site.getUniqueObject(selListUUID);
      prop = type.createProperty(selList);
    }
    else
    {
      try
      {
        prop = type.createProperty(site.getContentTypeToolbox().getTypeByKey(csProp.getPropertyType()));
      }
      catch (IllegalArgumentException illArg)
      {
        throw new CSIllegalArgumentException(illArg);
      }
    }

    prop.setName(csProp.getName());
    prop.setDescription(csProp.getDescription());
    prop.setDisplayName(csProp.getDisplayName());

    return prop;
  }

  /**
   * Appends one property to an existing data entry template. The template is put into edit, and
   * the property is built by getStructuredProperty and added to the end of the current list. The
   * list is set back before save. A duplicate property name becomes CSDuplicateNameException, and
   * the finally cancel ends the edit on every path.
   */
  public void addPropertyToDataEntryTemplate(CSApiSession session, String dataEntryTemplateUUID, CSProperty csProp) throws CSObjectNotFoundException, CSSecurityException
  {
    initSession(session);
    ContentType type = null;
    try
    {
      Site site = getSite(session);
      type = (ContentType) site.getUniqueObject(dataEntryTemplateUUID);
      type.edit();
      StructuredType.Property prop = getStructuredProperty(site, type, csProp);

      List propList = type.getPropertyList();
      propList.add(prop);
      type.setPropertyList(propList);
      type.save();
    }
    catch (DataItemUuidNotFoundException diunfe)
    {
      throw new CSObjectNotFoundException(diunfe);
    }
    catch (DataDuplicatePropertyNameException ddpne)
    {
      throw new CSDuplicateNameException(ddpne);
    }
    catch (DataException deExc)
    {
      throw new CSException(deExc);
    }
    finally
    {
      if (type != null)
      {
        try
        {
          type.cancel();
        }
        catch (DataException de)
        {
          throw new CSException(de);
        }
      }
    }
  }

  /**
   * Removes a property from a data entry template. getStructuredProperty is called only to
   * validate csProp and its result is discarded, so an unknown type key or a selection list
   * without a UUID fails before anything changes. The kept properties go into a new list; when
   * none was dropped, CSObjectNotFoundException names the property.
   */
  public void removePropertyFromDataEntryTemplate(CSApiSession session, String dataEntryTemplateUUID, CSProperty csProp) throws CSObjectNotFoundException, CSSecurityException
  {
    initSession(session);
    ContentType type = null;
    try
    {
      Site site = getSite(session);
      type = (ContentType) site.getUniqueObject(dataEntryTemplateUUID);
      type.edit();
      getStructuredProperty(site, type, csProp);

      List propList = type.getPropertyList();
      List newList = new ArrayList();
      boolean foundProp = false;
      for (int i=0;i<propList.size();i++)
      {
        StructuredType.Property checkProp = (StructuredType.Property) propList.get(i);
        // A property is kept only when its name differs from csProp's name and its DataType does
        // not equal csProp's type string; every other property is dropped and sets foundProp.
        if (!checkProp.getName().equals(csProp.getName())
          && !checkProp.getPropertyType().equals(csProp.getPropertyType()))
          newList.add(checkProp);
        else
          foundProp = true;
      }
      if (!foundProp)
        throw new CSObjectNotFoundException("No such property " + csProp.getName());
      type.setPropertyList(newList);
      type.save();
    }
    catch (DataItemUuidNotFoundException diunfe)
    {
      throw new CSObjectNotFoundException(diunfe);
    }
    catch (DataException deExc)
    {
      throw new CSException(deExc);
    }
    catch (ContentRuntimeException cre)
    {
      throw new CSException(cre);
    }
    finally
    {
      if (type != null)
      {
        try
        {
          type.cancel();
        }
        catch (DataException de)
        {
          throw new CSException(de);
        }
      }
    }
  }

  /**
   * Returns, in list order, the properties of a data entry template whose type key equals the
   * requested key, each converted by createCSProperty. When the request is type.selectionlist, any
   * property whose data type is a SelectionList is also included. No READ check is made.
   */
  public List getPropertiesByPropertyType(CSApiSession session, String dataEntryTemplateUUID, CSPropertyType propType)
  {
    initSession(session);
    try
    {
      Site site = getSite(session);
      ContentType type = (ContentType) site.getUniqueObject(dataEntryTemplateUUID);

      List propList = type.getPropertyList();
      List newList = new ArrayList();
      for (int i=0;i<propList.size();i++)
      {
        StructuredType.Property checkProp = (StructuredType.Property) propList.get(i);

        if ((checkProp.getPropertyType().getTypeKey().equals(propType.getPropertyTypeString())))
          newList.add(createCSProperty(checkProp));

        if (propType.getPropertyTypeString().equals("type.selectionlist"))
        {
          // Selection list properties are matched by their data type class.
          CSFactory.debugLog("FILTER  Property Type is " + propType + " checkProp is  " + checkProp + " class is " + checkProp.getClass().getName());
          if ((checkProp.getPropertyType() instanceof SelectionList))
            newList.add(createCSProperty(checkProp));

        }

      }
      return newList;
    }
    catch (DataException dataExc)
    {
      throw new CSException(dataExc);
    }
    catch (ContentRuntimeException cre)
    {
      throw new CSException(cre);
    }
  }


  /**
   * Creates a content item of the given data entry template in the parent folder, sets the
   * supplied values, saves it, and checks out its active version before converting it. propValues
   * is keyed by CSProperty: the key's name picks the item's property, and its type key must equal
   * the internal one unless it is type.selectionlist. Values are converted by
   * mapFromCSPropertyValue, and per-property errors are translated inside the loop. The item is
   * cancelled in finally.
   */
  public CSContentItem createContentItem(CSApiSession session, String name, String parentUUID, String contentTypeUUID, Map propValues)
  {
    initSession(session);
    CSContentItem csItem = null;
    ContentItem item = null;
    try
    {
      Site site = getSite(session);
      Folder parent = (Folder) site.getUniqueObject(parentUUID);
      ContentType type = (ContentType) site.getUniqueObject(contentTypeUUID);

      ContentItemToolbox itemToolbox = site.getContentItemToolbox();
      // The toolbox ties the new item to its content type; name and parent are set before any
      // value.
      item = itemToolbox.createContentItem(type);
      item.setName(name);
      item.setContainer(parent);

      Iterator iter = propValues.keySet().iterator();
      while (iter.hasNext())
      {
        String propName = null;
        String propType = null;
        Object propValue = null;
        try
        {
          CSProperty csProp = (CSProperty) iter.next();
          propName = csProp.getName();
          if (propName == null)
            throw new CSIllegalArgumentException("Property name not specified.");
          propType = csProp.getPropertyType();
          if (propType == null)
            throw new CSIllegalArgumentException("Type not specified for property " + propName);

          StructuredType.Property internalProp = item.getProperty(propName);
          CSFactory.debugLog("INTERNAL TYPE = " + internalProp.getPropertyType().getTypeKey() + " EXTERNAL = " + propType);

          // selection list properties skip the type key check
          if (!(propType.equals("type.selectionlist"))
            && !(internalProp.getPropertyType().getTypeKey().equals(propType)))
            throw new CSIllegalArgumentException("Property " + propName + " has type " + propType + " which does not match type " + internalProp.getPropertyType().getTypeKey());

          // For example, for a property declared type.integer, the string "5" fails the Integer
          // test and becomes CSIllegalArgumentException, while Integer 5 is stored as is.
          propValue = mapFromCSPropertyValue(site, propValues.get(csProp), csProp.getPropertyType());

          item.setPropertyValue(propName, propValue);
        }
        catch (DataNotFoundException dnfe)
        {
          throw new CSObjectNotFoundException(dnfe);
        }
        catch (DataPropertyValueException dpve)
        {
          throw new CSIllegalArgumentException(dpve);
        }
        catch (DataNotEditingException dnee)
        {
          throw new CSIllegalStateException(dnee);
        }
        catch (java.lang.ClassCastException classCast)
        {
          // A ClassCastException from the casts above, such as a non-CSProperty key or a
          // non-String collection element, is reported with the property's name, type and value;
          // fields not yet read show as null.
          throw new CSIllegalArgumentException("Property " + propName + " is not of type " + propType + " ; value = " + propValue);
        }
      }
      // The item is saved before its active version is checked out, passing true, and the
      // converted result is built after both.
      item.save();
      item.getVersion().getActiveVersion().checkout(true);
      csItem = (CSContentItem)createCSObject(session, item);
    }
    catch (DataItemUuidNotFoundException diunfe)
    {
      throw new CSObjectNotFoundException(diunfe);
    }
    catch (DataDatabaseException dde)
    {
      // Database errors whose text contains IllegalArgument are reported as illegal arguments; all
      // others as CSException.
      if (dde.toString().indexOf("IllegalArgument") != -1)
      {
        CSFactory.debugLog(" DDE FOR ILL ARG ");
        throw new CSIllegalArgumentException(dde);
      }
      throw new CSException(dde);
    }
    catch (IllegalArgumentException illArg)
    {
      throw new CSIllegalArgumentException(illArg);
    }
    catch (DataEditPermissionDeniedException denied)
    {
      throw new CSSecurityException(denied);
    }
    catch (DataDuplicateItemNameException dupName)
    {
      throw new CSDuplicateNameException(dupName);
    }
    catch (DataDuplicateItemException dupItem)
    {
      throw new CSDuplicateNameException(dupItem);
    }
    catch (DataException de)
    {
      throw new CSException(de);
    }
    catch (ContentRuntimeException cre)
    {
      throw new CSException(cre);
    }
    finally
    {
      if (item != null)
      {
        try
        {
          item.cancel();
        }
        catch (DataException de)
        {
          throw new CSException(de);
        }
      }
    }
    return csItem;
  }

  /**
   * Copies a content item into the folder that already holds it: with a null name, copyItem
   * without a name is used, otherwise the given name. No edit is opened on the folder here. A UUID
   * of another kind fails the cast and becomes CSIllegalArgumentException, and a name clash
   * becomes CSDuplicateNameException.
   */
  public CSContentItem copyContentItem(CSApiSession session, String itemUUID, String copyItemName)
  {
    initSession(session);
    ContentItem copyItem = null;
    CSContentItem csItem = null;
    try
    {
      Site site = getSite(session);
      ContentItem oldItem = (ContentItem) site.getUniqueObject(itemUUID);
      Folder parentFolder = oldItem.getContainer();
      if (copyItemName != null)
        copyItem = (ContentItem) parentFolder.copyItem(oldItem, copyItemName);
      else
        copyItem = (ContentItem) parentFolder.copyItem(oldItem);
      csItem = (CSContentItem)createCSObject(session, copyItem);
    }
    catch (ContentSecurityException cse)
    {
      throw new CSSecurityException(cse);
    }
    catch (DataItemUuidNotFoundException diunfe)
    {
      throw new CSObjectNotFoundException(diunfe);
    }
    catch (DataDatabaseException dde)
    {
      if (dde.toString().indexOf("IllegalArgument") != -1)
      {
        throw new CSIllegalArgumentException(dde);
      }
      throw new CSException(dde);
    }
    catch (DataDuplicateItemNameException ddine)
    {
      throw new CSDuplicateNameException(ddine);
    }
    catch (java.lang.ClassCastException classCast)
    {
      throw new CSIllegalArgumentException("The specified UUID is of the wrong type.");
    }
    catch (DataException de)
    {
      throw new CSException(de);
    }
    catch (ContentRuntimeException cre)
    {
      throw new CSException(cre);
    }
    return csItem;
  }

  /**
   * Copies a folder under a destination parent with a new name and returns the copy converted. The
   * parent is unlocked and put into edit before copyItem and saved after it, and the finally
   * cancel follows in every case. initSession is not called here.
   */
  public CSFolder copyFolder(CSApiSession session, String folderToCopy, String destinationParentFolder, String newFolderName)
  {
    CSFolder csFolder = null;
    Folder parentFolder = null;
    try
    {
      Site site = getSite(session);
      parentFolder = (Folder) site.getUniqueObject(destinationParentFolder);
      parentFolder.unlock();
      parentFolder.edit();
      Folder oldFolder = (Folder) site.getUniqueObject(folderToCopy);
      Folder copyFolder = (Folder) parentFolder.copyItem(oldFolder, newFolderName);
      parentFolder.save();
      csFolder = (CSFolder)createCSObject(session, copyFolder);
    }
    catch (DataEditPermissionDeniedException denied)
    {
      throw new CSSecurityException(denied);
    }
    catch (ContentSecurityException cse)
    {
      throw new CSSecurityException(cse);
    }
    catch (DataItemUuidNotFoundException diunfe)
    {
      throw new CSObjectNotFoundException(diunfe);
    }
    catch (java.lang.ClassCastException classCast)
    {
      throw new CSIllegalArgumentException("The specified UUID is of the wrong type.");
    }
    catch (DataDatabaseException dde)
    {
      if (dde.toString().indexOf("IllegalArgument") != -1)
      {
        throw new CSIllegalArgumentException(dde);
      }
      throw new CSException(dde);
    }
    catch (DataDuplicateItemNameException ddine)
    {
      throw new CSDuplicateNameException(ddine);
    }
    catch (DataException de)
    {
      de.printStackTrace(System.out);
      throw new CSException(de);
    }
    finally
    {
      if (parentFolder != null)
      {
        try
        {
          parentFolder.cancel();
        }
        catch (DataException de)
        {
          throw new CSException(de);
        }
      }
    }
    return csFolder;
  }

  //Copies the contents of the source folder to the destination folder
  public void copyToExistingFolder(CSApiSession session, String folderToCopyUUID, String destinationFolderUUID)
  {
    // The destination is unlocked, put into edit, filled by copyContents and saved, then cancelled
    // in finally; the source is only read. Wrong-type UUIDs become CSIllegalArgumentException and
    // name clashes CSDuplicateNameException. initSession is not called.
    Folder destFolder = null;
    try
    {
      Site site = getSite(session);
      Folder srcFolder = (Folder) site.getUniqueObject(folderToCopyUUID);
      destFolder = (Folder) site.getUniqueObject(destinationFolderUUID);
      destFolder.unlock();
      destFolder.edit();
      destFolder.copyContents(srcFolder);
      destFolder.save();
    }
    catch (DataEditPermissionDeniedException denied)
    {
      throw new CSSecurityException(denied);
    }
    catch (ContentSecurityException cse)
    {
      throw new CSSecurityException(cse);
    }
    catch (DataItemUuidNotFoundException diunfe)
    {
      throw new CSObjectNotFoundException(diunfe);
    }
    catch (java.lang.ClassCastException classCast)
    {
      throw new CSIllegalArgumentException("The specified UUID is of the wrong type.");
    }
    catch (DataDatabaseException dde)
    {
      if (dde.toString().indexOf("IllegalArgument") != -1)
      {
        throw new CSIllegalArgumentException(dde);
      }
      throw new CSException(dde);
    }
    catch (DataDuplicateItemNameException ddine)
    {
      throw new CSDuplicateNameException(ddine);
    }
    catch (DataException de)
    {
      de.printStackTrace(System.out);
      throw new CSException(de);
    }
    finally
    {
      if (destFolder != null)
      {
        try
        {
          destFolder.cancel();
        }
        catch (DataException de)
        {
          throw new CSException(de);
        }
      }
    }
  }

  // Assumes that the item is checked out.
  public void savePropertyValues(CSApiSession session, String uuid, Map propValues)
  {
    // Writes client values into an existing content item, which is unlocked and put into edit; if
    // amEditing is still false, the call stops. For each CSProperty key, the API type key must
    // equal the internal one, or be type.selectionlist for a property whose type id is 8. Values
    // go through mapFromCSPropertyValue. The item is saved once, after every value is set.
    initSession(session);
    ContentItem item = null;
    try
    {
      Site site = getSite(session);
      item = (ContentItem)getObjectByID(site, uuid);

        item.unlock();
        item.edit();
        // Checked right after edit, so a failed lock means nothing is written.
        if (!item.amEditing())
          throw new CSException("Content Item " + uuid + " must be locked for editing in order to save property values.");

      Iterator iter = propValues.keySet().iterator();
      while (iter.hasNext())
      {
        try
        {
          CSProperty csProp = (CSProperty) iter.next();
          String propName = csProp.getName();
          StructuredType.Property internalProp = item.getProperty(propName);
          String propType = csProp.getPropertyType();
          // For example, a property declared type.integer but sent as type.boolean is refused; one
          // sent as type.selectionlist passes only when getPropertyTypeId returns 8.
          if (!internalProp.getPropertyType().getTypeKey().equals(propType))
          {
            if ( !(propType.equals("type.selectionlist")))
              throw new CSIllegalArgumentException("Property " + propName + " has type " + propType + " which does not match type " + internalProp.getPropertyType().getTypeKey());
            if (internalProp.getPropertyTypeId() != 8)
              throw new CSIllegalArgumentException("Property " + propName + " is not a selection list.");
          }

          // A value of the wrong Java type is refused during mapping, before setPropertyValue is
          // reached.
          Object propValue = mapFromCSPropertyValue(site, propValues.get(csProp), csProp.getPropertyType());
          item.setPropertyValue(propName, propValue);
        }
        catch (DataNotFoundException dnfe)
        {
          throw new CSObjectNotFoundException(dnfe);
        }
        catch (DataPropertyValueException dpve)
        {
          throw new CSIllegalArgumentException(dpve);
        }
        catch (DataNotEditingException dnee)
        {
          throw new CSIllegalStateException(dnee);
        }
        catch (java.lang.ClassCastException classCast)
        {
          throw new CSIllegalArgumentException(classCast);
        }
      }
      item.save();
    }
    catch (DataNotFoundException dnfe)
    {
      throw new CSObjectNotFoundException(dnfe);
    }
    catch (DataLockedException dle)
    {
      throw new CSIllegalStateException(dle);
    }
    catch (DataVersioningWrongUserException wrongUser)
    {
      // Only the message of the wrong-user versioning error is kept.
      throw new CSIllegalStateException(wrongUser.getMessage());
    }
    catch (ContentSecurityException cse)
    {
      throw new CSSecurityException(cse);
    }
    catch (DataException de)
    {
      throw new CSException(de);
    }
    catch (ContentRuntimeException cre)
    {
      throw new CSException(cre);
    }
    finally
    {
      if (item != null)
      {
        try
        {
          // unlock comes before cancel on every exit, including after a successful save.
          item.unlock();
          item.cancel();
        }
        catch (DataException de)
        {
          throw new CSException(de);
        }
      }
    }
  }

  /** If the item is checked out by the user, just return the contentItem,
   *  otherwise return the latest archived version.
   */
  protected ContentItem getVersionedContentItem(CSApiSession session, ContentItem item) throws DataException
  {
    // Chooses which copy of an item a session sees. The live item is returned when the active
    // version is not checked out, has no checkout user, or is checked out by this session's user,
    // compared by login name ignoring case. Otherwise the latest archived copy is returned, or the
    // live item when no archive exists. For example, for an item checked out by editor1, session
    // user EDITOR1 sees the live item and reader2 sees the archive.
    Version version = item.getVersion();
    ActiveVersion activeVersion = version.getActiveVersion();
    if (!activeVersion.isCheckedOut())
      return item;

    AccountUser user = activeVersion.getCheckoutUser();
    if (user == null)
      return item;

    if (user.getLoginName().equalsIgnoreCase(session.getUserName()))
      return item;

    ArchivedVersion archivedVersion = version.getLatestArchive();
    if (archivedVersion != null)
      return (ContentItem)archivedVersion.getContent();

    return item;
  }



  /**
   * Returns every property value of the content item in client form, keyed by property name String
   * rather than by CSProperty. Values come from the copy getVersionedContentItem picks, so an item
   * checked out by another user shows its latest archive.
   */
  public Map getPropertyValues(CSApiSession session, String uuid)
  {
    initSession(session);
    Map propValues = new HashMap();
    try
    {
      Site site = getSite(session);
      ContentItem item = (ContentItem) getObjectByID(site, uuid);

      // Now we map the ContentItem to the appropriate version
      item = getVersionedContentItem(session, item);

      ContentType type = item.getContentType();
      List propList = type.getPropertyList();
      Iterator iter = propList.iterator();
      while (iter.hasNext())
      {
        StructuredType.Property prop = (StructuredType.Property) iter.next();
        String propName = prop.getName();
        CSProperty csProp = createCSProperty(prop);
        Object propValue = mapToCSPropertyValue(site, item.getPropertyValue(propName), csProp.getPropertyType());
        // Keys are plain names, so results from this method cannot be passed back to
        // savePropertyValues, which expects CSProperty keys.
        propValues.put(propName, propValue);
      }
    }
    catch (DataNotFoundException dnfe)
    {
      throw new CSObjectNotFoundException(dnfe);
    }
    catch (ContentSecurityException cse)
    {
      throw new CSSecurityException(cse);
    }
    catch (DataException de)
    {
      throw new CSException(de);
    }
    catch (ContentRuntimeException cre)
    {
      throw new CSException(cre);
    }
    return propValues;
  }

  /**
   * Returns only the named properties, keyed by name. The object from getObjectByID is read
   * directly, without the version switch the other overload applies. A name the item lacks becomes
   * CSIllegalArgumentException naming the item.
   */
  public Map getPropertyValues(CSApiSession session, String uuid, List propertiesToRetrieve)
  {
    initSession(session);
    Map propValues = new HashMap();
    try
    {
      Site site = getSite(session);
      ContentItem item = (ContentItem) getObjectByID(site, uuid);
      Iterator iter = propertiesToRetrieve.iterator();
      while (iter.hasNext())
      {
        String propName = (String) iter.next();
        try
        {
          StructuredType.Property prop = item.getProperty(propName);
          CSProperty csProp = createCSProperty(prop);
          Object propValue = mapToCSPropertyValue(site, item.getPropertyValue(propName), csProp.getPropertyType());
          propValues.put(propName, propValue);
        }
        catch (DataNotFoundException propNotFound)
        {
          throw new CSIllegalArgumentException(" No property " + propName + " in content item " + item.getName());
        }
      }
    }
    catch (DataNotFoundException dnfe)
    {
      throw new CSObjectNotFoundException(dnfe);
    }
    catch (ContentSecurityException cse)
    {
      throw new CSSecurityException(cse);
    }
    catch (DataException de)
    {
      throw new CSException(de);
    }
    catch (ContentRuntimeException cre)
    {
      throw new CSException(cre);
    }
    return propValues;
  }


  /**
   * Asks the session's user, found through Session.get, whether it holds perm on item. The path
   * name is read first only so the debug line can name the item on denial. An unknown session id
   * becomes CSObjectNotFoundException and a denial CSSecurityException.
   */
  protected void checkPermission(CSApiSession session, Folderable item, Permission perm) throws CSSecurityException
  {
    initSession(session);
    String itemPathName = "";
    try
    {
      itemPathName = item.getPathName(PATH_SEP);
      Session.get(session.getSessionId()).getUser().checkPermission(item, perm);
    }
    catch (DoesNotExistException dnee)
    {
      throw new CSObjectNotFoundException("DoesNotExistException thrown for session " + dnee.getMessage());
    }
    catch (ContentSecurityException cse)
    {
      CSFactory.debugLog("Security exception for item " + itemPathName);
      throw new CSSecurityException(cse);
    }
    catch (DataException de)
    {
      throw new CSException(de);
    }
    catch (ContentRuntimeException cre)
    {
      throw new CSException(cre);
    }
  }


  /**
   * Reports the active version's checkout flag for a content item, with no permission check.
   */
  public boolean isCheckedOut(CSApiSession session, String uuid)
  {
    initSession(session);
    boolean flag = false;
    try
    {
      Site site = getSite(session);
      ContentItem item = (ContentItem) getObjectByID(site, uuid);
      flag = item.getVersion().getActiveVersion().isCheckedOut();
    }
    catch (DataException de)
    {
      throw new CSException(de);
    }
    catch (ContentRuntimeException cre)
    {
      throw new CSException(cre);
    }
    return flag;
  }

  /**
   * Checks out a content item after requiring the CONTENT permission on it; an item already
   * checked out is refused with CSIllegalStateException.
   */
  public void checkoutItem(CSApiSession session, String uuid)
  {
    initSession(session);
    ContentItem item = null;
    try
    {
      Site site = getSite(session);
      item = (ContentItem) getObjectByID(site, uuid);
      checkPermission(session, item, Permission.CONTENT);
      if (item.getVersion().getActiveVersion().isCheckedOut())
        throw new CSIllegalStateException("Item " + uuid + " is already checked out.");

      // The same checkout call, passing true, that createContentItem makes on new items.
      item.getVersion().getActiveVersion().checkout(true);
    }
    catch (DataException de)
    {
      throw new CSException(de);
    }
    catch (ContentRuntimeException cre)
    {
      throw new CSException(cre);
    }
  }

  /**
   * Abandons a checkout. After uncheckout, if an archive exists, the item is checked out again
   * just long enough to restore that archive, and the finally uncheckouts it whether or not
   * restore succeeds. With no archive, only the first uncheckout happens.
   */
  public void uncheckoutItem(CSApiSession session, String uuid)
  {
    initSession(session);
    try
    {
      Site site = getSite(session);
      ContentItem item = (ContentItem) getObjectByID(site, uuid);
      if (!(item.getVersion().getActiveVersion().isCheckedOut()))
        throw new CSIllegalStateException("Item " + uuid + " is not checked out.");
      CSFactory.debugLog("Version before is " + item.getVersion().getVersionNumber().toString());
      ActiveVersion version = item.getVersion().getActiveVersion();
      version.uncheckout();

      ArchivedVersion archVersion = item.getVersion().getLatestArchive();
      if (archVersion != null)
      {
        version.checkout(true);
        try
        {
          archVersion.restore();
        }
        finally
        {
          version.uncheckout();
        }
      }

      item = (ContentItem) getObjectByID(site, uuid);  // reload the item after the restore
      CSFactory.debugLog("Version after is " + item.getVersion().getActiveVersion().getVersionNumber().toString());
    }
    catch (DataException de)
    {
      throw new CSException(de);
    }
    catch (ContentRuntimeException cre)
    {
      throw new CSException(cre);
    }
  }

  /**
   * Checks in a checked-out content item with the given comments, in the order unlock, checkin,
   * uncheckout, cancel. An item not checked out is refused with CSIllegalStateException before
   * anything changes.
   */
  public void checkinItem(CSApiSession session, String uuid, String comments)
  {
    initSession(session);
    try
    {
      Site site = getSite(session);
      ContentItem item = (ContentItem) getObjectByID(site, uuid);
      if (!(item.getVersion().getActiveVersion().isCheckedOut()))
        throw new CSIllegalStateException("Item " + uuid + " is not checked out.");

      item.unlock();
      item.getVersion().getActiveVersion().checkin(comments);
      item.getVersion().getActiveVersion().uncheckout();
      item.cancel();
    }
    catch (DataException de)
    {
      throw new CSException(de);
    }
    catch (ContentRuntimeException cre)
    {
      throw new CSException(cre);
    }
  }

  /**
   * Starts a WorkflowUpdateTask for the content item and returns as soon as start returns,
   * reporting nothing about the task's outcome.
   */
  public void updateItemWorkflowData(CSApiSession session, String uuid)
  {
    initSession(session);
    try
    {
      Site site = getSite(session);
      ContentItem item = (ContentItem) getObjectByID(site, uuid);

      WorkflowUpdateTask task = new WorkflowUpdateTask(item);
      task.start();
    }
    catch (DataException de)
    {
      throw new CSException(de);
    }
    catch (ContentRuntimeException ce)
    {
      throw new CSException(ce);
    }
  }

  /**
   * Publishes a content item or template and returns its publishing URL; expired or
   * non-publishable items are refused. A content item needs a presentation template attached to
   * its data entry template, and that template's text must pass validateTemplateText with no
   * problems; a template is validated on its own text. The output of the publish is kept in a
   * buffer that finally saves as this session's publish log, whether or not the publish succeeded.
   */
  public String publish(CSApiSession session, String uuid)
  {
    initSession(session);
    // The buffer collects everything publish writes; getPublishLog later returns it as text.
    ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
    PrintStream outStream = new PrintStream(outBuffer);
    Publishable item = null;
    try
    {
      Site site = getSite(session);
      item = (Publishable) getObjectByID(site, uuid);

      if (item.isExpired())
        throw new CSIllegalStateException("Item is already expired. It can not be published.");
      if (!(item.isPublishable()))
      {
        throw new CSIllegalStateException("Item is not publishable.");
      }

      if (item instanceof ContentItem)
      {
        ContentItem ci = (ContentItem) item;
        ContentType det = ci.getContentType();
        TemplateSelectorByType selector = new TemplateSelectorByType(det);
        Iterator pts = getSite(session).getTemplateToolbox().getTemplatesSelected(selector);
        // Only the first selected template is validated.
        if (!pts.hasNext())
          throw new CSIllegalStateException("No presentation template attached to item's data entry template.");
        Template ptTemplate = (Template) pts.next(); // assume only one item will be returned

        // check if the pt is valid
        List results = this.validateTemplateText(session, ptTemplate.getUUID(), ptTemplate.getText());
        // validateTemplateText puts the template into edit and cancels it afterwards, so an error
        // there also stops the publish.
        if (results.size() > 0)
        {
          throw new CSIllegalStateException("Presentation template text is invalid. :: " + ptTemplate.getText());
        }
      }
      else if (item instanceof Template)
      {
        Template ptTemplate = (Template) item;
        // check if the pt is valid
        List results = this.validateTemplateText(session, ptTemplate.getUUID(), ptTemplate.getText());
        if (results.size() > 0)
          throw new CSIllegalStateException("Presentation template text is invalid. :: " + ptTemplate.getText());
      }
      // other item types are published without a template check

      item.publish(outStream);

      CSFactory.debugLog("  location URL = " + item.getPublishingUrl() + " LAST PUB URL = " + item.getLastPublishedUrl());
      return item.getPublishingUrl().toString();
    }
    catch (DestinationIOException ioExc)
    {
      // A destination write failure is first checked against the path length. A path name longer
      // than 255 characters, say 300, gets the message about shortening names and nesting; a
      // shorter or unreadable path name gets the plain error.
      if ((item != null) && (item instanceof Folderable))
      {
        Folderable folderable = (Folderable)item;
        String pathName = "";
        try
        {
          pathName = folderable.getPathName(PATH_SEP);
          if (pathName.length() > NTFS_LENGTH_LIMIT)
            throw new CSException(NTFS_LENGTH_MESSAGE);
        }
        catch (DataException de)
        {
          throw new CSException(ioExc);
        }
      }
      throw new CSException(ioExc);
    }
    catch (DataExpirationStatusException de)
    {
      throw new CSIllegalStateException("Item " + uuid + " has been expired. It can not be published.");
    }
    catch (TemplateNotPublishableException ne)
    {
      throw new CSIllegalStateException(ne.getMessage());
    }
    catch (ContentSecurityPermissionDeniedException cspde)
    {
      throw new CSSecurityException(cspde);
    }
    catch (ContentException ce)
    {
      throw new CSException(ce);
    }
    catch (ContentRuntimeException ce)
    {
      throw new CSException(ce);
    }
    finally
    {
      outStream.flush();
      String logMess = new String(outBuffer.toByteArray());
      // Overwrites any earlier log for this session, so only the latest publish, preview, expire
      // or unexpire output is kept.
      _publishLogs.put(session.getSessionId(),logMess);
    }
  }

  /**
   * Renders a preview and returns its URL, saving the output as the session's publish log. No
   * expiry or publishable check is made beforehand; an expired item is reported when preview
   * raises DataExpirationStatusException.
   */
  public String preview(CSApiSession session, String uuid)
  {
    initSession(session);
    ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
    PrintStream outStream = new PrintStream(outBuffer);

    try
    {
      Site site = getSite(session);
      Publishable item = (Publishable) getObjectByID(site, uuid);
      item.preview(outStream);

      return item.getPreviewUrl().toString();
    }
    catch (DataExpirationStatusException de)
    {
      throw new CSIllegalStateException("Item " + uuid + " has been expired. It can not be previewed.");
    }
    catch (ContentException ce)
    {
      throw new CSException(ce);
    }
    catch (ContentRuntimeException ce)
    {
      throw new CSException(ce);
    }
    finally
    {
      outStream.flush();
      String logMess = new String(outBuffer.toByteArray());
      _publishLogs.put(session.getSessionId(),logMess);
    }
  }

  /**
   * Returns the output of this session's latest publish, preview, expire or unexpire. The result
   * is null when none has run since login, or after endSession removed it.
   */
  public String getPublishLog(CSApiSession session)
  {
    initSession(session);
    String log = (String)_publishLogs.get(session.getSessionId());
    return log;
  }

  /**
   * Expires an item, refusing one that is already expired or has no published date. A missing
   * template becomes CSIllegalStateException, and the output replaces the session's publish log.
   */
  public void expire(CSApiSession session, String uuid)
  {
    initSession(session);
    ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
    PrintStream outStream = new PrintStream(outBuffer);

    try
    {
      Site site = getSite(session);
      Publishable item = (Publishable) getObjectByID(site, uuid);

      if (item.isExpired())
        throw new CSIllegalStateException("Item is already expired.");

      if (item.getPublishedDate() == null)
      {
        throw new CSIllegalStateException("Item has never been published. It can not be expired.");
      }
      item.expire(outStream);
    }
    catch (DataExpirationStatusException de)
    {
      throw new CSIllegalStateException(de);
    }
    catch (MissingTemplateException mte)
    {
      throw new CSIllegalStateException(mte);
    }
    catch (ContentSecurityPermissionDeniedException cspde)
    {
      throw new CSSecurityException(cspde);
    }
    catch (ContentException ce)
    {
      throw new CSException(ce);
    }
    catch (ContentRuntimeException ce)
    {
      throw new CSException(ce);
    }
    finally
    {
      outStream.flush();
      String logMess = new String(outBuffer.toByteArray());
      _publishLogs.put(session.getSessionId(),logMess);
    }
  }

  /**
   * Unexpires an expired item, refusing one that is not expired; the output also replaces the
   * session's publish log.
   */
  public void unexpire(CSApiSession session, String uuid)
  {
    initSession(session);
    ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
    PrintStream outStream = new PrintStream(outBuffer);

    try
    {
      Site site = getSite(session);
      Publishable item = (Publishable) getObjectByID(site, uuid);

      if (!(item.isExpired()))
        throw new CSIllegalStateException("Item is not expired. It can not be unexpired.");
      item.unexpire(outStream);
    }
    catch (DataExpirationStatusException de)
    {
      throw new CSIllegalStateException("The item " + uuid + " is not expired, and can not be unexpired.");
    }
    catch (MissingTemplateException mte)
    {
      throw new CSIllegalStateException(mte);
    }
    catch (ContentException ce)
    {
      throw new CSException(ce);
    }
    catch (ContentRuntimeException ce)
    {
      throw new CSException(ce);
    }
    finally
    {
      outStream.flush();
      String logMess = new String(outBuffer.toByteArray());
      _publishLogs.put(session.getSessionId(),logMess);
    }
  }

  /**
   * Links a presentation template to a data entry template, one to one. The data entry template is
   * read through getDataEntryTemplateByUUID, which checks READ and reports any attached template;
   * if either side is already linked, the call is refused. The template is then put into edit,
   * given the content type and saved.
   */
  public void attachPresentationTemplate(CSApiSession session, String templateUUID, String dataEntryTemplateUUID)
  {
    initSession(session);
    Template template = null;
    try
    {
      Site site = getSite(session);
      CSDataEntryTemplate checkDET = getDataEntryTemplateByUUID(session, dataEntryTemplateUUID);
      template = (Template) site.getUniqueObject(templateUUID);
      if (checkDET.getAttachedPresentationTemplateUUID() != null)
        throw new CSIllegalStateException("Data Entry Template " + checkDET.getName() + " already attached to Presentation Template " + checkDET.getAttachedPresentationTemplateUUID());
      if (template.getType() != null)
        throw new CSIllegalStateException("Presentation template " + templateUUID + " already attached to Data Entry Template " + dataEntryTemplateUUID);
      ContentType type = (ContentType) site.getUniqueObject(dataEntryTemplateUUID);

      template.edit();
      template.setType(type);
      template.save();
    }
    catch (DataItemUuidNotFoundException notFound)
    {
      throw new CSObjectNotFoundException(notFound);
    }
    catch (DataException de)
    {
      throw new CSException(de);
    }
    catch (ContentRuntimeException ce)
    {
      throw new CSException(ce);
    }
    finally
    {
      if (template != null)
      {
        try
        {
          template.cancel();
        }
        catch (DataException de)
        {
          throw new CSException(de);
        }
      }
    }
  }

  /**
   * Unlinks a presentation template from its data entry template; a template without one is
   * refused with CSIllegalStateException.
   */
  public void detachPresentationTemplate(CSApiSession session, String templateUUID)
  {
    initSession(session);
    Template template = null;
    try
    {
      Site site = getSite(session);
      template = (Template) site.getUniqueObject(templateUUID);
      if (template.getType() == null)
        throw new CSIllegalStateException("No Data Entry Template attached to Presentation Template " + templateUUID);
      template.edit();
      template.setType(null);
      template.save();
    }
    catch (DataItemUuidNotFoundException notFound)
    {
      throw new CSObjectNotFoundException(notFound);
    }
    catch (DataException de)
    {
      throw new CSException(de);
    }
    catch (ContentRuntimeException ce)
    {
      throw new CSException(ce);
    }
    finally
    {
      if (template != null)
      {
        try
        {
          template.cancel();
        }
        catch (DataException de)
        {
          throw new CSException(de);
        }
      }
    }
  }

  private  int getLineNumber(String text,int begin){
    int line = 1;
    int lastIndex = -1;
    while((lastIndex = text.indexOf('\n',lastIndex + 1)) != -1)
    {
      // A newline at or after begin ends the count, so each newline belongs to the line it ends.
      if (lastIndex >= begin)
        break;
      line++;
    }
    return line;
  }

  /**
   * Checks template text without keeping it. The template is put into edit, given the candidate
   * text and asked for problems, and its previous text is set back before the finally cancel. Each
   * problem is formatted as Line number N, then the line text, a newline and the paragraph text.
   * An empty list means no problems were found.
   */
  public List validateTemplateText(CSApiSession session, String templateUUID, String templateText)
  {
    initSession(session);
    Template template = null;
    try
    {
      Site site = getSite(session);
      template = (Template) site.getUniqueObject(templateUUID);

      String prevText = template.getText();
      // set the new text and check it out
      template.edit();
      template.setText(templateText);

      Collection problems = template.getProblems(10); // report at most 10 problems
      ArrayList msgList = new ArrayList();
      Iterator probIter = problems.iterator();
      while (probIter.hasNext())
      {
        TemplateProblem problem = (TemplateProblem) probIter.next();
        // Message texts are looked up in StringResource under the problem key plus
        // .description.line and .description.para.
        String lineMsg = StringResource.get(problem.getKey() + ".description.line");
        // Line numbers are counted in the candidate text, since that is the text that was checked.
        int lineNum = this.getLineNumber(templateText, problem.getSpan().getBeginIndex());
        String para = StringResource.get(problem.getKey() + ".description.para");
        String probMsg = "Line number " + lineNum + " :: " + lineMsg + "\n" + para;
        msgList.add(probMsg);
      }


      // restore text and return the problems
      template.setText(prevText);

      return msgList;
    }
    catch (DataEditPermissionDeniedException depde)
    {
      throw new CSSecurityException(depde);
    }
    catch (DataException dataExc)
    {
      throw new CSException(dataExc);
    }
    catch (ContentRuntimeException ce)
    {
      throw new CSException(ce);
    }
    finally
    {
      if (template != null)
      {
        try
        {
          template.cancel();
        }
        catch (DataException de)
        {
          throw new CSException(de);
        }
      }
    }
  }

  /**
   * Creates a complete, searchable page template with extension html.
   */
  public CSPresentationTemplate createPresentationTemplate(CSApiSession session, String name, String folderUUID, String templateText)
  {
    initSession(session);
    return createPresentationTemplateComplete(session, name, folderUUID, templateText, true, true, "html");
  }

  /**
   * Creates a presentation template in the folder with the given text, page, search and extension
   * settings, saves it and returns it converted; the template is cancelled in finally after save.
   * A denial keeps only its message, and duplicate names become CSDuplicateNameException. The text
   * is not validated here.
   */
  public CSPresentationTemplate createPresentationTemplateComplete(CSApiSession session, String name, String folderUUID, String templateText, boolean isCompletePage, boolean isSearchable, String extension)
  {
    initSession(session);
    CSPresentationTemplate csTemplate = null;
    Template template = null;
    try
    {
      Site site = getSite(session);
      Folder parent = (Folder)site.getUniqueObject(folderUUID);

      TemplateToolbox toolbox = site.getTemplateToolbox();
      template = toolbox.createTemplate();
      template.setName(name);
      template.setContainer(parent);
      template.setText(templateText);

      template.setCompletePage(isCompletePage);
      template.setSearchable(isSearchable);
      template.setExtension(extension);

      template.save();
      csTemplate = (CSPresentationTemplate)createCSObject(session, template);
    }
    catch (DataEditPermissionDeniedException denied)
    {
      throw new CSSecurityException(denied.getMessage());
    }
    catch (DataMissingItemNameException dmine)
    {
      throw new CSIllegalArgumentException(dmine);
    }
    catch (DataDuplicateItemNameException ddine)
    {
      throw new CSDuplicateNameException(ddine);
    }
    catch (DataDuplicateItemException diuf)
    {
      throw new CSDuplicateNameException(diuf);
    }
    catch (DataItemUuidNotFoundException diunf)
    {
      throw new CSObjectNotFoundException(diunf);
    }
    catch (DataException de)
    {
      throw new CSException(de);
    }
    catch (ContentRuntimeException ce)
    {
      throw new CSException(ce);
    }
    finally
    {
      if (template != null)
      {
        try
        {
          template.cancel();
        }
        catch (DataException de)
        {
          throw new CSException(de);
        }
      }
    }

    return csTemplate;
  }


  /**
   * Replaces the text, extension and page and search flags of an existing template, found by UID
   * or UUID; a non-template is reported as not found. Unlock and edit come before the changes,
   * save after them, and cancel in finally. Every data error becomes CSException.
   */
  public void updatePresentationTemplate(CSApiSession session, String ptUUID, String templateText,
                                         boolean isCompletePage, boolean isSearchable, String extension)
  {
    initSession(session);
    Template template = null;
    try
    {
      Site site = getSite(session);
      Object obj = getObjectByID(site, ptUUID);

      if (!((templateClass == null) ? (templateClass = classForName("com.lansadex.content.data.Template")) : templateClass).isAssignableFrom(obj.getClass()))
        throw new CSObjectNotFoundException("Object " + ptUUID + "  is of the wrong type " + obj.getClass().getName());

      template = (Template) obj;
      template.unlock();
      template.edit();
      template.setText(templateText);
      template.setExtension(extension);
      template.setCompletePage(isCompletePage);
      template.setSearchable(isSearchable);
      template.save();
    }
    catch (DataException de)
    {
      throw new CSException(de);
    }
    catch (ContentRuntimeException ce)
    {
      throw new CSException(ce);
    }
    finally
    {
      if (template != null)
      {
        try
        {
          template.cancel();
        }
        catch (DataException de)
        {
          throw new CSException(de);
        }
      }
    }
  }


  /**
   * Creates a selection list in the folder from the given values, in order. Every value must be
   * non-blank and appear only once, compared exactly: {Red, Blue, Red} fails on the third value,
   * while Red and " Red" are both accepted. The list is saved and converted, then cancelled in
   * finally.
   */
  public CSSelectionList createSelectionList(CSApiSession session, String name, String folderUUID, String[] selectionValues)
  {
    initSession(session);
    CSSelectionList csList = null;
    SelectionList selList = null;
    try
    {
      Site site = getSite(session);
      Folder folder = (Folder)site.getUniqueObject(folderUUID);

      selList = site.getSelectionListToolbox().createSelectionList();

      selList.setName(name);
      selList.setContainer(folder);

      List itemList = new ArrayList();
      // Used only as a set of the values already seen.
      HashMap checkValues = new HashMap();
      for (int i = 0; i < selectionValues.length; i++)
      {
        String selectionValue = selectionValues[i];
        if (selectionValue == null || selectionValue.trim().length() == 0)
          throw new CSIllegalArgumentException("Empty selection list value not allowed.");
        else
        {
          if (checkValues.get(selectionValue) != null)
            throw new CSDuplicateNameException("Duplicate list value " + selectionValue);
          EnumeratedType.Item item = selList.createItem(selectionValue);
          itemList.add(item);
          checkValues.put(selectionValue, selectionValue);
        }
      }
      // All items are set in one call after the loop, so an invalid value stops creation before
      // save.
      selList.setItemList(itemList);

      selList.save();
      csList = (CSSelectionList)createCSObject(session, selList);
    }
    catch (DataMissingItemNameException dmine)
    {
      throw new CSIllegalArgumentException(dmine);
    }
    catch (DataEditPermissionDeniedException denied)
    {
      throw new CSSecurityException(denied);
    }
    catch (DataItemUuidNotFoundException diunfe)
    {
      throw new CSObjectNotFoundException(diunfe);
    }
    catch (DataDuplicateItemNameException ddine)
    {
      throw new CSDuplicateNameException(ddine);
    }
    catch (DataDuplicateItemException ddie)
    {
      throw new CSDuplicateNameException(ddie);
    }
    catch (DataDuplicateEnumerationEntryValueException ddeev)
    {
      throw new CSDuplicateNameException(ddeev);
    }
    catch (DataException de)
    {
      throw new CSException(de);
    }
    catch (ContentRuntimeException ce)
    {
      throw new CSException(ce);
    }
    finally
    {
      if (selList != null)
      {
        try
        {
          selList.cancel();
        }
        catch (DataException de)
        {
          throw new CSException(de);
        }
      }
    }
    return csList;
  }

  /**
   * Appends one value to an existing selection list. A null or blank value is refused before any
   * lookup, and an exact duplicate of an existing value is refused once the list is in edit, with
   * the finally cancel ending the edit. Otherwise the value is added at the end and the list
   * saved.
   */
  public void addStringToSelectionList(CSApiSession session, String selectionListUUID, String value)
  {
    initSession(session);
    SelectionList selList = null;
    try
    {
      if (value == null || value.trim().length() == 0)
        throw new CSIllegalArgumentException("Invalid selection list value.");

      Site site = getSite(session);
      selList = (SelectionList)getObjectByID(site, selectionListUUID);
      selList.edit();
      List itemList = selList.getItemList();
      Iterator itemIter = itemList.iterator();
      while (itemIter.hasNext())
      {
        EnumeratedType.Item checkItem = (EnumeratedType.Item)itemIter.next();
        String checkValue = checkItem.getValue();
        if (value.equals(checkValue))
          throw new CSDuplicateNameException("Duplicate selection list value " + value);
      }
      EnumeratedType.Item item = selList.createItem(value);
      itemList.add(item);
      selList.setItemList(itemList);
      selList.save();
    }
    catch (DataDuplicateEnumerationEntryValueException dupExc)
    {
      throw new CSDuplicateNameException(dupExc);
    }
    catch (DataException de)
    {
      throw new CSException(de);
    }
    catch (ContentRuntimeException ce)
    {
      throw new CSException(ce);
    }
    finally
    {
      if (selList != null)
      {
        try
        {
          selList.cancel();
        }
        catch (DataException de)
        {
          throw new CSException(de);
        }
      }
    }
  }

  /**
   * Removes the first item whose value equals value, saves and returns; the finally cancel still
   * runs after that return. No match ends with CSIllegalArgumentException naming the value and the
   * list.
   */
  public void removeStringFromSelectionList(CSApiSession session, String selectionListUUID, String value)
  {
    initSession(session);
    SelectionList selList = null;
    try
    {
      Site site = getSite(session);
      selList = (SelectionList)getObjectByID(site, selectionListUUID);
      selList.edit();
      List itemList = selList.getItemList();
      Iterator itemIter = itemList.iterator();
      while (itemIter.hasNext())
      {
        EnumeratedType.Item item = (EnumeratedType.Item)itemIter.next();
        if (item.getValue().equals(value))
        {
          // Removing through the iterator keeps the loop valid, and the same list object is set
          // back before save.
          itemIter.remove();
          selList.setItemList(itemList);
          selList.save();

          return;
        }
      }
      throw new CSIllegalArgumentException(" Cannot find value " + value + " in selection list " + selectionListUUID);
    }
    catch (DataException de)
    {
      throw new CSException(de);
    }
    catch (ContentRuntimeException ce)
    {
      throw new CSException(ce);
    }
    finally
    {
      if (selList != null)
      {
        try
        {
          selList.cancel();
        }
        catch (DataException de)
        {
          throw new CSException(de);
        }
      }
    }
  }

  /**
   * Central lookup behind many methods here: the id may be a UID or a UUID, resolved through a
   * DataAccessHelper for this site. Not found becomes CSObjectNotFoundException; callers cast the
   * result and check permissions themselves.
   */
  private Object getObjectByID(Site site, String id) throws DataException, CSObjectNotFoundException
  {
    try
    {
      DataAccessHelper helper = new DataAccessHelper(site);
      return helper.getObjectByUIdOrUUID(id);
    }
    catch (DataNotFoundException dnfe)
    {
      throw new CSObjectNotFoundException(dnfe);
    }
    catch (ContentRuntimeException ce)
    {
      throw new CSException(ce);
    }
  }

  // BEGIN FILE METHODS
  public void uploadFileProperty(CSApiSession session, String contentItemUUID, String propertyName, String fileName, InputStream uploadStream) throws CSSecurityException, CSObjectNotFoundException, CSIllegalArgumentException, CSIllegalStateException, IOException
  {
    // Stores an uploaded file in a content item's file or image property, with the item put into
    // edit. An existing value must already be a file value; an empty one is created as a file or
    // image value according to the property's type key. The stream is copied to a temporary file
    // to learn its length, then copied into the value. Missing image sizes are filled in before
    // save, finally unlocks and cancels, and the caller keeps and closes uploadStream.
    initSession(session);
    Site site = getSite(session);
    ContentItem contentItem = null;
    try
    {
      contentItem = (ContentItem)getObjectByID(site, contentItemUUID);

      contentItem.edit();
      Object propValObj = contentItem.getPropertyValue(propertyName);
      FilePropertyValue filePropVal = null;
      if (propValObj != null)
      {
        CSFactory.debugLog("propValObj = " + propValObj + " class is " + propValObj.getClass().getName());
        if (!(propValObj instanceof FilePropertyValue))
          throw new CSIllegalArgumentException("Property " + propertyName + " is not a File Property.");
        filePropVal = (FilePropertyValue)propValObj;
      }
      else // property val is null
      {
        ContentItemToolbox itemToolBox = site.getContentItemToolbox();
        ContentType det = contentItem.getContentType();
        // A property the data entry template does not declare is reported as not found.
        StructuredType.Property structProp = det.getProperty(propertyName);
        if (structProp == null)
          throw new CSObjectNotFoundException("No file property " + propertyName + " found.");
        if (structProp.getPropertyType().getTypeKey().equals("type.file") )
          filePropVal = itemToolBox.createFilePropertyValue();
        else if (structProp.getPropertyType().getTypeKey().equals("type.image"))
          filePropVal = itemToolBox.createImagePropertyValue();
        else
          throw new CSIllegalArgumentException(" Property " + propertyName + " is not a file or image property.");
      }
      filePropVal.setName(fileName);

      // The temporary file supplies the byte count that FileData.copy takes, and it is marked for
      // deletion when the JVM exits.
      File tempFile = File.createTempFile("plum","tmp");
      tempFile.deleteOnExit();
      FileOutputStream tempOut = new FileOutputStream(tempFile);
      byte[] buffer = new byte[1024];
      int read;
      // Reads in chunks of up to 1024 bytes until end of stream; 2500 bytes may arrive as 1024,
      // 1024 and 452.
      while ((read = uploadStream.read(buffer,0,1024)) != -1)
        tempOut.write(buffer,0,read);
      tempOut.flush();
      tempOut.close();

      FileData.copy(new FileInputStream(tempFile), tempFile.length(), filePropVal);

      contentItem.setPropertyValue(propertyName,filePropVal);
      // The temporary file is deleted once its bytes are in the property value.
      tempFile.delete();

      // Width and height are filled only when the stored height is not positive, as on a new image
      // value. A value that already has a height keeps its earlier size after a new upload.
      if (filePropVal instanceof ImagePropertyValue)
      {
        ImagePropertyValue imagePropVal = (ImagePropertyValue)filePropVal;
        if (imagePropVal.getHeight()<=0)
        {
          ImageInfo info = ImageUtilities.getImageInfo(imagePropVal, imagePropVal.getName());
          if (info != null)
          {
            imagePropVal.setHeight(info.getHeight());
            imagePropVal.setWidth(info.getWidth());
          }
        }
      }
      contentItem.save();
    }
    catch (DataVersioningNotCheckedOutException notCheckedOut)
    {
      // Editing a content item that is not checked out surfaces here as CSIllegalStateException.
      throw new CSIllegalStateException("Content item not checked out.", notCheckedOut);
    }
    catch (DataNotFoundException notFound)
    {
      throw new CSObjectNotFoundException("No such file property " + propertyName, notFound);
    }
    catch (DataException de)
    {
      throw new CSException(de);
    }
    catch (ContentRuntimeException ce)
    {
      throw new CSException(ce);
    }
    finally
    {
      if (contentItem != null)
      {
        try
        {
          contentItem.unlock();
          contentItem.cancel();
        }
        catch (DataException de)
        {
          throw new CSException(de);
        }
      }
    }
  }

  /**
   * Copies a file property into a temporary file through downloadFileProperty and returns a
   * DeletingFileInputStream over it, so the bytes outlive this call. The caller owns the stream
   * and must close it.
   */
  public InputStream downloadFilePropertyAsStream(CSApiSession session, String contentItemUUID, String propertyName) throws CSSecurityException, CSObjectNotFoundException, CSIllegalArgumentException, CSIllegalStateException, IOException
  {
    initSession(session);
    File tempFile = File.createTempFile("ptcs-api","tmp");
    FileOutputStream bufferOut = new FileOutputStream(tempFile);
    downloadFileProperty(session,contentItemUUID,propertyName,bufferOut);
    bufferOut.flush();
    bufferOut.close();

    DeletingFileInputStream bufferIn = new DeletingFileInputStream(tempFile);

    return bufferIn;
  }

  /**
   * Writes a file or image property's bytes to fileStream and returns the stored file name. No
   * value gives CSObjectNotFoundException, and a non-file value CSIllegalArgumentException. The
   * stream is neither flushed nor closed here, and initSession is not called.
   */
  public String downloadFileProperty(CSApiSession session, String contentItemUUID, String propertyName, OutputStream fileStream) throws CSSecurityException, CSObjectNotFoundException, CSIllegalArgumentException, CSIllegalStateException
  {
    Site site = getSite(session);
    try
    {
      ContentItem contentItem = (ContentItem)getObjectByID(site, contentItemUUID);
      Object propValObj = contentItem.getPropertyValue(propertyName);
      if (propValObj == null)
        throw new CSObjectNotFoundException("No file property uploaded for property " + propertyName);
      if (!(propValObj instanceof FilePropertyValue))
        throw new CSIllegalArgumentException("Property " + propertyName + " is not a File Property.");

      FilePropertyValue filePropVal = (FilePropertyValue)propValObj;

      FileData.copy(filePropVal, fileStream);

      return filePropVal.getName();
    }
    catch (DataNotFoundException notFound)
    {
      throw new CSObjectNotFoundException("No such file property " + propertyName, notFound);
    }
    catch (DataException de)
    {
      throw new CSException(de);
    }
    catch (ContentRuntimeException ce)
    {
      throw new CSException(ce);
    }
  }

  /**
   * Returns the stored image height; an empty property is reported as not found, and a non-image
   * value as an illegal argument.
   */
  public int getImagePropertyHeight(CSApiSession session, String contentItemUUID, String imagePropertyName)
    throws CSSecurityException, CSObjectNotFoundException, CSIllegalArgumentException
  {
    initSession(session);
    Site site = getSite(session);
    try
    {
      ContentItem contentItem = (ContentItem)getObjectByID(site, contentItemUUID);
      Object propValObj = contentItem.getPropertyValue(imagePropertyName);
      if (propValObj == null)
        throw new CSObjectNotFoundException("No image property uploaded for property " + imagePropertyName);
      if (!(propValObj instanceof ImagePropertyValue))
        throw new CSIllegalArgumentException("Property " + imagePropertyName + " is not an Image Property.");

      ImagePropertyValue imagePropVal = (ImagePropertyValue)propValObj;
      return imagePropVal.getHeight();
    }
    catch (DataException de)
    {
      throw new CSException(de);
    }
    catch (ContentRuntimeException ce)
    {
      throw new CSException(ce);
    }
  }

  /**
   * Sets an image value's height and saves the item. Edit is taken only when the item is not
   * already being edited, the changed value object is set back on the item, and cancel runs in
   * finally.
   */
  public void setImagePropertyHeight(CSApiSession session, String contentItemUUID, String imagePropertyName, int height)
    throws CSSecurityException, CSObjectNotFoundException, CSIllegalArgumentException
  {
    initSession(session);
    Site site = getSite(session);
    ContentItem contentItem = null;

    try
    {
      contentItem = (ContentItem)getObjectByID(site, contentItemUUID);
      Object propValObj = contentItem.getPropertyValue(imagePropertyName);
      if (propValObj == null)
        throw new CSObjectNotFoundException("No image property uploaded for property " + imagePropertyName);
      if (!(propValObj instanceof ImagePropertyValue))
        throw new CSIllegalArgumentException("Property " + imagePropertyName + " is not an Image Property.");

      ImagePropertyValue imagePropVal = (ImagePropertyValue)propValObj;

      if (!contentItem.amEditing())
      {
        contentItem.unlock();
        contentItem.edit();
      }
      imagePropVal.setHeight(height);
      contentItem.setPropertyValue(imagePropertyName, imagePropVal);
      contentItem.save();
    }
    catch (DataException de)
    {
      throw new CSException(de);
    }
    catch (ContentRuntimeException ce)
    {
      throw new CSException(ce);
    }
    finally
    {
      if (contentItem != null)
      {
        try
        {
          contentItem.cancel();
        }
        catch (DataException de)
        {
          throw new CSException(de);
        }
      }
    }
  }


  /**
   * Width counterpart of getImagePropertyHeight, with the same not-found and wrong-type rules.
   */
  public int getImagePropertyWidth(CSApiSession session, String contentItemUUID, String imagePropertyName)
    throws CSSecurityException, CSObjectNotFoundException, CSIllegalArgumentException
  {
    initSession(session);
    Site site = getSite(session);
    try
    {
      ContentItem contentItem = (ContentItem)getObjectByID(site, contentItemUUID);
      Object propValObj = contentItem.getPropertyValue(imagePropertyName);
      if (propValObj == null)
        throw new CSObjectNotFoundException("No image property uploaded for property " + imagePropertyName);
      if (!(propValObj instanceof ImagePropertyValue))
        throw new CSIllegalArgumentException("Property " + imagePropertyName + " is not an Image Property.");

      ImagePropertyValue imagePropVal = (ImagePropertyValue)propValObj;
      return imagePropVal.getWidth();
    }
    catch (DataException de)
    {
      throw new CSException(de);
    }
    catch (ContentRuntimeException ce)
    {
      throw new CSException(ce);
    }
  }

  /**
   * Width counterpart of setImagePropertyHeight; editing, saving and cancel follow the same order.
   */
  public void setImagePropertyWidth(CSApiSession session, String contentItemUUID, String imagePropertyName, int width)
    throws CSSecurityException, CSObjectNotFoundException, CSIllegalArgumentException
  {
    initSession(session);
    Site site = getSite(session);
    ContentItem contentItem = null;

    try
    {
      contentItem = (ContentItem)getObjectByID(site, contentItemUUID);
      Object propValObj = contentItem.getPropertyValue(imagePropertyName);
      if (propValObj == null)
        throw new CSObjectNotFoundException("No image property uploaded for property " + imagePropertyName);
      if (!(propValObj instanceof ImagePropertyValue))
        throw new CSIllegalArgumentException("Property " + imagePropertyName + " is not an Image Property.");

      ImagePropertyValue imagePropVal = (ImagePropertyValue)propValObj;

      if (!contentItem.amEditing())
      {
        contentItem.unlock();
        contentItem.edit();
      }
      imagePropVal.setWidth(width);
      contentItem.setPropertyValue(imagePropertyName, imagePropVal);
      contentItem.save();
    }
    catch (DataException de)
    {
      throw new CSException(de);
    }
    catch (ContentRuntimeException ce)
    {
      throw new CSException(ce);
    }
    finally
    {
      if (contentItem != null)
      {
        try
        {
          contentItem.cancel();
        }
        catch (DataException de)
        {
          throw new CSException(de);
        }
      }
    }
  }



  // END FILE METHODS

  /**
   * Get the URL to the CYE (Content Item Editor)
   */
   public String getContentItemEditorUrl(CSApiSession session, String itemUUID)
   {
     // Builds the editor link after a READ check on the item. With ContentServerUrl set to P,
     // session S and item U, the result is P/ciEditor.jsp?sid=S&ciid=U, so the link carries the
     // caller's session id.
     initSession(session);
     try
     {
       Site site = getSite(session);
       ContentItem item = (ContentItem)getObjectByID(site, itemUUID);
       checkPermission(session, item, Permission.READ);
       String rawUrl = "/ciEditor.jsp?sid=" + session.getSessionId() + "&ciid=" + itemUUID;
       String unGatewayedUrl =  ContentSystem.getProperty("ContentServerUrl") + rawUrl;
       return unGatewayedUrl;
     }
    catch (DataException de)
    {
      throw new CSException(de);
    }
    catch (ContentRuntimeException ce)
    {
      throw new CSException(ce);
    }
   }

   /**
    * Associate an item with a portlet. The item can be either a content item or
    *  a presentation template
    */
   public void associatePortletWithItem(CSApiSession session, String itemUUID, int portletId)
   {
      // Links a portlet to a content item or template by creating its PortletConfig. The portlet
      // id must be known to the portal toolbox, the object must be Publishable, and a config that
      // already exists is refused. The new config gets no folder and the item, and is saved;
      // finally cancels it and ignores a cancel failure. initSession is not called.
      PortletConfig config = null;
      try
      {
        Site site = getSite(session);
        PortletId checkId = new PortletId(portletId);
        try
        {
          PortalToolbox portalToolbox = site.getPortalToolbox();
          // Used only as an existence test; an unknown portlet becomes CSIllegalArgumentException.
          portalToolbox.getPortalUUID(checkId);
        }
        catch (DataNotFoundException notFound)
        {
          throw new CSIllegalArgumentException("No such portlet " + portletId);
        }

        Publishable item = (Publishable)getObjectByID(site, itemUUID);
        PortletToolbox toolbox = site.getPortletToolbox();
        try
        {
          config = toolbox.getPortletConfig(checkId);
          // Reached only when a config was found; the not-found case below is the only path that
          // creates one.
          throw new CSIllegalStateException("Portlet configuration already exists.");
        }
        catch (DataPortletNotFoundException notFound)
        {
          config = toolbox.createPortletConfig(checkId);
          // A fresh config has no folder; addPortletAssociationToFolder can add one later.
          config.setFolder(null);
          config.setItem(item);
          config.save();
        }
      }
      catch (ClassCastException wrongType)
      {
        // An object that is not Publishable fails the cast and is reported as neither a content
        // item nor a presentation template.
        throw new CSIllegalArgumentException("Item " + itemUUID + " is not a content item or presentation template");
      }
      catch (DataNotFoundException notFound)
      {
          throw new CSObjectNotFoundException("No such object " + itemUUID, notFound);
      }
      catch (DataException de)
      {
        de.printStackTrace(System.out);
        throw new CSException(de);
      }
      finally
      {
        if (config != null)
        {
          try
          {
            config.cancel();
          }
          catch (DataException de)
          {
            // Do nothing
          }
        }
      }
   }

   /**
    * Remove a portlet association from an item
    */
   public void removePortletAssociation(CSApiSession session, int portletId)
   {
      // Deletes the PortletConfig of a known portlet; an unknown portlet gives
      // CSIllegalArgumentException. A DataNotFoundException from the config lookup or delete gives
      // CSIllegalStateException.
      PortletConfig config = null;
      try
      {
        Site site = getSite(session);
        PortletId checkId = new PortletId(portletId);
        try
        {
          PortalToolbox portalToolbox = site.getPortalToolbox();
          portalToolbox.getPortalUUID( checkId);
        }
        catch (DataNotFoundException notFound)
        {
          throw new CSIllegalArgumentException("No such portlet " + portletId);
        }

        PortletToolbox toolbox = site.getPortletToolbox();
        config = toolbox.getPortletConfig(checkId);
        config.delete();
      }
      catch (ContentSecurityException cse)
      {
        throw new CSSecurityException(cse);
      }
      catch (DataNotFoundException notFound)
      {
        throw new CSIllegalStateException("No item association for portlet " + portletId);
      }

      catch (DataException de)
      {
        throw new CSException(de);
      }
   }

  /**
   * Adds a folder to an existing portlet config. The portlet must be known to the portal toolbox
   * and already have a config without a folder. The folder is read by UID or UUID, and the config
   * is edited, given the folder and saved, then cancelled in finally.
   */
  public void addPortletAssociationToFolder(CSApiSession session, String folderUUID, int portletId)
                                                         throws CSObjectNotFoundException, CSSecurityException
  {
      PortletConfig config = null;
      try
      {
        Site site = getSite(session);

        PortletId checkId = new PortletId(portletId);
        try
        {
          PortalToolbox portalToolbox = site.getPortalToolbox();
          portalToolbox.getPortalUUID(checkId);
        }
        catch (DataNotFoundException notFound)
        {
          throw new CSIllegalArgumentException("No such portlet " + portletId);
        }

        Folder folder = (Folder)getObjectByID(site, folderUUID);
        PortletToolbox toolbox = site.getPortletToolbox();
        config = toolbox.getPortletConfig(checkId);
        // Only one folder per config: a second association is refused before any edit starts.
        if (config.getFolder() != null)
          throw new CSIllegalStateException("Portlet already has a folder association.");
        config.edit();
        config.setFolder(folder);
        config.save();
      }
      catch (DataPortletNotFoundException notFound)
      {
        throw new CSObjectNotFoundException("No Portal configuration for portal " + portletId);
      }
      catch (ClassCastException wrongType)
      {
        throw new CSIllegalArgumentException("Item " + folderUUID + " is not a folder.");
      }
      catch (DataNotFoundException notFound)
      {
          throw new CSObjectNotFoundException("No such object " + folderUUID, notFound);
      }
      catch (DataException de)
      {
        throw new CSException(de);
      }
      finally
      {
        if (config != null)
        {
          try
          {
            config.cancel();
          }
          catch (DataException de)
          {
            // Do nothing
          }
        }
      }
  }


  /**
   * Removes a portlet's folder association, but only when the associated folder is the one named
   * by folderUUID. The config is put into edit before the comparison, so a mismatch ends through
   * the finally cancel without saving.
   */
  public void removePortletAssociationFromFolder(CSApiSession session, String folderUUID, int portletId)
                                                         throws CSObjectNotFoundException, CSIllegalArgumentException, CSSecurityException
  {
      PortletConfig config = null;
      try
      {
        Site site = getSite(session);

        PortletId checkId = new PortletId(portletId);
        try
        {
          PortalToolbox portalToolbox = site.getPortalToolbox();
          portalToolbox.getPortalUUID(checkId);
        }
        catch (DataNotFoundException notFound)
        {
          throw new CSIllegalArgumentException("No such portlet " + portletId);
        }

        PortletToolbox toolbox = site.getPortletToolbox();
        site.getDataAccessApi();
        config = toolbox.getPortletConfig(checkId);
        Folder checkFolder = config.getFolder();
        if (checkFolder == null)
          throw new CSIllegalStateException("No folder associated with the portlet.");

        config.edit();
        CSFactory.debugLog("Checking that folder " + checkFolder.getUniqueId().toString() + " == " + folderUUID);
        if (!(checkFolder.getUUID().equals(folderUUID)))
          throw new CSIllegalArgumentException("Portlet " + portletId + " is not associated with folder " + folderUUID);
        config.setFolder(null);
        config.save();
      }
      catch (DataPortletNotFoundException notFound)
      {
        throw new CSObjectNotFoundException("No Portal configuration for portal " + portletId);
      }
      catch (ClassCastException wrongType)
      {
        throw new CSIllegalArgumentException("Item " + folderUUID + " is not a folder." );
      }
      catch (DataNotFoundException notFound)
      {
          throw new CSObjectNotFoundException("No such object " + folderUUID, notFound);
      }
      catch (DataException de)
      {
        throw new CSException(de);
      }
      finally
      {
        if (config != null)
        {
          try
          {
            config.cancel();
          }
          catch (DataException de)
          {
            // Do nothing
          }
        }
      }
  }

  /**
   * Looks a folder up by name among the direct children of the folder with folderUUID. The name
   * comes first here but last in getFolderContentWithName.
   */
  public CSFolder getFolderByFolderUUID(CSApiSession session, String folderName, String folderUUID)
  {
    return (CSFolder)getFolderContentWithName(session, folderUUID, (folderClass == null) ? (folderClass = classForName("com.lansadex.content.data.Folder")) : folderClass, folderName);
  }

  /**
   * Content item counterpart of getFolderByFolderUUID, converted through getVersionedContentItem.
   */
  public CSContentItem getContentItemByFolderUUID(CSApiSession session, String itemName, String folderUUID)
  {
    return (CSContentItem)getFolderContentWithName(session, folderUUID, (contentItemClass == null) ? (contentItemClass = classForName("com.lansadex.content.data.ContentItem")) : contentItemClass, itemName);
  }

  /**
   * Presentation template counterpart of getFolderByFolderUUID.
   */
  public CSPresentationTemplate getPresentationTemplateByFolderUUID(CSApiSession session, String ptName, String folderUUID)
  {
    return (CSPresentationTemplate)getFolderContentWithName(session, folderUUID, (templateClass == null) ? (templateClass = classForName("com.lansadex.content.data.Template")) : templateClass, ptName);
  }

  /**
   * Data entry template counterpart of getFolderByFolderUUID.
   */
  public CSDataEntryTemplate getDataEntryTemplateByFolderUUID(CSApiSession session, String detName, String folderUUID)
  {
    return (CSDataEntryTemplate)getFolderContentWithName(session, folderUUID, (contentTypeClass == null) ? (contentTypeClass = classForName("com.lansadex.content.data.ContentType")) : contentTypeClass, detName);
  }

  /**
   * Class objects cached on first use by the lazy expressions throughout this class. Each starts
   * null, is set by classForName, and is shared by every instance.
   */
  static Class folderClass;
  static Class contentItemClass;
  static Class templateClass;
  static Class contentTypeClass;
  static Class selectionListClass;

  /**
   * Loads a class by name; a missing class is rethrown as NoClassDefFoundError carrying the
   * message.
   */
  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException cnfe)
    {
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }
}
