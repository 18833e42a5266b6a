package com.lansadex.content.app;

import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.ContentSystem;
import com.lansadex.content.DoesNotExistException;
import com.lansadex.content.app.directory.DirectoryItem;
import com.lansadex.content.data.AccountUser;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.DataAccess;
import com.lansadex.content.data.DataAccessApi;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Folderable;
import com.lansadex.content.data.Nameable;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.error.DataAccountNotLoggedInException;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.security.Permission;
import com.lansadex.content.security.Role;
import com.lansadex.content.security.error.ContentSecurityDatabaseException;
import com.lansadex.content.security.error.ContentSecurityException;
import com.lansadex.content.security.error.ContentSecurityInvalidLoginTokenException;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
* A logged in user of the app.
*/
public class User
{
 /**
  * Logger
  */
 private static final Log log = LogFactory.getLog( User.class );

  /**
   * Keyed by account id; shared by all threads and guarded by the class lock in the static
   * synchronized methods.
   */
  private static HashMap users = new HashMap();   // collection of active users

  private final HashSet  sessions;                // collection of active sessions for this user

  private Site site;                              // Owning site

  private AccountUser account;                    // User Account, reloadeded from db on a refresh
                                                  // to get rid of cached implied role/permission info.
  private long        accountLastRefresh = 0L;    // millesecs last this user reloaded its account.
  /**
   * Read once when the class loads; a missing or non-numeric property makes class loading fail.
   */
  private static long accountRefreshMillis =
    Long.parseLong(
      ContentSystem.getProperty( "AccountRefreshMillis" ));

  private Integer        accountId;               // key of user in collection.

  private boolean     valid;                      // corresponding authentication is still valid

  private Date        date;                       // when did this user log in?

  /**
  * Log in a portal user and start a session.
  */
  public static synchronized Session login(
    int userId,
    String userName )
    
    throws ContentSecurityException,
        DataException
  {
    if (log.isDebugEnabled()) {
        log.debug (
            "default portal login(" + userName + "," + userId + ")");
    }
    
    if (userName == null) {
      throw new ContentSecurityInvalidLoginTokenException (
          "INTERNAL ERROR: user name is null");
    } else {
      Site site = getSiteFromUserName (userName);
      
      AccountUser accountUser =
          site.getAccountToolbox().authenticatePortalUser(userId);
      return startSession(site, accountUser);
    }
  }


  private static synchronized Site getSiteFromUserName(String userName) throws ContentSecurityDatabaseException,
                                                                               DataException
  {
    DataAccessApi dataAccessApi  = DataAccess.getApi(new String(userName));
    try {
      return dataAccessApi.getSite(userName);
    } catch (DataException e) {
      // report as a generic database exception
      throw new ContentSecurityDatabaseException("User.login() db exception", e);
    }
  }

  private static synchronized Session startSession(Site site, AccountUser accountUser)
  {

    site.getDataAccessApi().setCurrentUser(accountUser);
    Integer accountIdKey = null;

    try {
      // If the id cannot be read the login fails rather than storing the user under a null key.
      accountIdKey = new Integer(accountUser.getUniqueId().getIdCode());
    }
    catch (DataException sdex) {
      log.error("User.login(); Unexcepted exception: ", sdex);
      throw new ContentRuntimeException("com.lansadex.content.app.User.login(String,String,String): Unexpected DataException: " + sdex);
    }

    String userName = accountUser.getLoginName();
    User user = (User)users.get(accountIdKey);

    if ( user == null) {
      if (log.isDebugEnabled()) {
        log.debug ("Creating new 'User' class for: " + userName );
      }
      // No 'User' object found. create a new 'user'
      user = new User( site, accountUser, accountIdKey);
    } else {
      long curTime = System.currentTimeMillis();
      // On a login more than a minute after the last refresh, the stored account is marked stale
      // so the next getAccount reloads it.
      if ( curTime > (user.accountLastRefresh+60000L)) {
        // more than a minute has passed -- force an account reload
        user.accountLastRefresh=0L;
      }
      if (log.isDebugEnabled()) {
        log.debug ("'User' class already exists for: " + userName );
      }
    }


    Session session = null;
    try {
      session = new Session(user, site.getName());
    }
    catch (DataException sdex) {
      throw new ContentRuntimeException("com.lansadex.content.app.User.login(String,String,String): Unexpected DataException: " + sdex);
    }


    try {
      // Ending the session removes it from this user and logs the user out once no sessions
      // remain.
      session.addListener(user.new Listener());  // removes session from user when it ends
    }
    catch (SessionExpiredException sdex) {      // should never get this
      throw new ContentRuntimeException("com.lansadex.content.app.User.login(String,String,String): Unexpected SessionExpiredException: " + sdex);
    }


    user.sessions.add(session);

    //make sure the user is in the list (e.g. if this entry was cleared out)
    users.put(user.accountId, user);

    return session;
  }


  public static User getUser(AccountUser accountUser)
  {
    Integer accountId = null;
    try {
      accountId = new Integer(accountUser.getUniqueId().getIdCode());
    }
    catch (DataException sdex) {
      log.error("getUser:", sdex);
    }

    return getUser(accountId);
  }

  /**
  * Get a user corresponding to the account id code.
  */
  public static synchronized User getUser(Integer accountId) {
    return (User)users.get(accountId);
  }

  /**
  * owner must create sessions
  */
  private User(Site site,
               AccountUser account,
               Integer accountId)
  {
    sessions = new HashSet();
    this.site = site;
    this.account = account;
    this.accountLastRefresh = System.currentTimeMillis();
    this.accountId = accountId;

    date  = new Date();

    valid = true;
  }

  /**
  * Is this user still logged in and valid?
  */
  public boolean isLoggedIn() {
    // A user is logged in only while valid and still listed; logout removes the listing.
    return isValid() &&
           getUser(accountId) != null;
  }

  /**
  * Is this an administrator?
  */
  public boolean isAdministrator() {
    boolean isAdmin = false;
    try {
    	// A data error reads as not an administrator.
    	isAdmin = isValid() && account.isAdmin();
    }
    catch (DataException de) {
    	// ignore
    }

    return isAdmin;
  }

  /**
  * Number of sessions this user is currently logged on to.
  */
  public int getSessionCount() {
    return sessions.size();
  }

  /**
  * Date this user first logged into the application.
  */
  public Date getLoginDate() {
    return date;
  }

  /**
  * Log out.
  */
  public synchronized void logout() {
    // Removes only the registry entry; valid stays true, so isLoggedIn turns false through the
    // missing entry.
    synchronized (User.class) {
      users.remove(accountId);
    }
  }

  /**
  * Is this user still valid?
  */
  public boolean isValid() {
    return valid;
  }

  /**
  * Returns the current "user account" from the site.
  */
  public AccountUser getAccount()
    throws DataException {
    if ( ! isValid() ) {
      if (log.isDebugEnabled()) {
        log.debug("User.getAccount() - not valid!");
      }
      throw new DataAccountNotLoggedInException("User.getAccount() - user account is not valid");
    }


    long curTime = System.currentTimeMillis();
    // The account is reloaded from the site once the refresh interval passes, dropping cached role
    // and permission data.
    if (curTime > (accountLastRefresh + accountRefreshMillis) ) {
      if (log.isDebugEnabled()) {
        log.debug("User.getAccount() - Reloading account \"" + account.getName("Unknown") + "\"");
      }
      account = (AccountUser) account.getSite().getUniqueObject(account.getUniqueId());
      accountLastRefresh=curTime;
    }

    return account;
  }

  /**
  * Does user have this permission for this item? Returns false on a data error.
  */
  public boolean hasPermission(DirectoryItem item, Permission permission)
  {
    boolean ok = false;
    try {
      ok =  hasPermission((Folderable)item.getData(), permission);
    }
    catch (DataException ex) {
      // Ignore. Return ok = false.
    }
    return ok;
  }

  /**
  * Does user have this permission for this item? Does not report any sort
  * of error. To check for permission, check the result and report the error.
  */
  public boolean hasPermission(Folderable item, Permission permission) throws DataException {
    // An invalid user never has permission, without asking the account.
    return isValid() && account.hasPermission(item, permission);
  }


  /**
  * Does user have permission to see this item?
  */
  public boolean hasPermissionToView(Folderable item)
    throws DataException
  {
    if (log.isDebugEnabled()) {
      log.debug( "hasPermissionToView( item[" + ((Nameable)item).getName() + "] )" );
    }
    try {
      if (item instanceof Folder) {
        // The root folder is always viewable.
        if (((Folder)item).isRoot()) {
          // Always can see root folder
          return true;
        }
      }

      // A missing permission reads as false here instead of an exception.
      return hasPermission(item, getItemViewPermission(item));
    }
    catch ( ContentSecurityException ex ){
      // Ignore. Return false
    }
    return false;
  }

  /**
  * Does user have permission to see this item?
  */
  public boolean hasPermissionToView(DirectoryItem item)
    throws DataException
  {
    return hasPermissionToView((Folderable)item.getData());
  }

  public Permission getItemViewPermission(Folderable item) throws DataException {
    Permission perm = null;

    if ( item == null)
    {
      // A null item is logged and gives a null permission.
      log.error("getItemViewPermission( null )");
    }
    else
    {
      boolean useReadPerm = false;

      if (item instanceof Folder) {
        useReadPerm = ! (( (Folder)item).isHidden());
      }

      // Visible folders and content items need only READ; hidden folders and other items need the
      // item's own permission.
      if (!(item instanceof ContentItem) && ! useReadPerm) {
        // Handle Folders and Templates
        perm = Role.getItemPermission(item);
      }
      else {
        perm = Permission.READ;
      }
    }

    return perm;
  }

  /**
  * Get the permission needed to view this item.
  */
  public Permission getItemViewPermission(DirectoryItem item)
    throws DataException, DoesNotExistException
  {
    return getItemViewPermission((Folderable)item.getData());
  }

  /**
  * Check for permission. If user doesn't have permission, throws an exception.
  */
  public void checkPermission(DirectoryItem item) throws ContentSecurityException, DataException {
    if ( log.isDebugEnabled() ){
      log.debug("checkPermission( DirectoryItem["+item.getName()+"] )");
    }
    checkPermission((Folderable)item.getData());
  }
  /**
  * Does the user have permission?
  */
  public void checkPermission(Folderable item) throws ContentSecurityException, DataException {
    getAccount().checkPermission(item);
  }


  /**
  * Check for permission. If user doesn't have permission, throws an exception.
  */
  public void checkPermission(DirectoryItem item, Permission permission) throws ContentSecurityException, DataException {
    if ( log.isDebugEnabled() ){
      log.debug("checkPermission( DirectoryItem , " + permission + " )");
    }
    checkPermission((Folderable)item.getData(), permission);
  }
  /**
  * Does the user have permission?
  */
  public void checkPermission(Folderable item, Permission permission) throws ContentSecurityException, DataException {
    getAccount().checkPermission(item, permission);
  }

  /**
  * Get the user's role for this item, if any.
  */
  public Role getUserRole(DirectoryItem item) throws ContentSecurityException, DataException {
    return getUserRole((Folderable)item.getData());
  }
  /**
  * Get the user's role for this item, if any.
  */
  public Role getUserRole(Folderable item) throws ContentSecurityException, DataException {
    return getAccount().getRole(item);
  }


  private final class Listener implements Session.Listener {

    public void sessionEnded(Session session) {
      synchronized (User.this) {
        sessions.remove(session);
        // Last session ended, so the user leaves the registry.
        if (sessions.size() == 0) {
          logout();
        }
      }
    }
  }

}
