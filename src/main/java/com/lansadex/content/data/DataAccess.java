package com.lansadex.content.data;

import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.impl.RdbiSiteRep;
import com.lansadex.content.security.ContentSecurityManager;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * This class manages the handles into the database.
 */
public class DataAccess
{
  /**
   * Keys are held weakly, so an entry disappears once its client id is no longer reachable
   * elsewhere; the values are weak references too, so a rep can be collected while its key lives
   * on.
   */
  private static Map activeClients = new WeakHashMap();

  /**
   * Only the exact object created here passes; any other token, including null, throws a
   * ContentRuntimeException.
   */
  public static void checkSecurityToken(Object pToken)
  {
    if (pToken != securityToken)
      throw new ContentRuntimeException("Internal Error: Invalid security token.");
  }

  // allocate a universal security token
  private static final Object securityToken = new Object();

  /**
   * Runs once at class load, handing the token to the security manager before any data access call
   * can use it.
   */
  static
  {
    ContentSecurityManager.init(securityToken);
  }

  /**
   * Creates a {@link DataAccessApi} for a new client id and returns
   * the site looked up with that client id's string form.
   *
   * @return A {@link Site}
   */
  public static Site getSite()
    throws DataException
  {
    // A fresh Object is never equal to an existing key, so this always creates a new rep that no
    // later call can look up again.
    Object clientId = new Object();
    DataAccessApi da = getClientRep(clientId);
    return da.getSite(clientId.toString());
  }

  /**
   * Gets an instance of the {@link DataAccessApi} for a new client id.
   *
   * @return A {@link DataAccessApi}
   */
  public static DataAccessApi getApi()
    throws DataException
  {
    return getClientRep(new Object());
  }

  /**
   * Gets the instance of the {@link DataAccessApi} registered for the
   * given client id, creating it if needed.
   * 
   * @param pClientId the client id
   * @return A {@link DataAccessApi}
   */
  public static DataAccessApi getApi(Object pClientId)
    throws DataException
  {
    return getClientRep(pClientId);
  }

  /**
   * Gets the instance of the {@link DataAccessApi} registered for the
   * given client id, creating it if needed, and sets its current user.
   * 
   * @param pClientId the client id
   * @param pAccountUser the user to set as current user
   * @return A {@link DataAccessApi}
   */
  public static DataAccessApi getApi(Object pClientId, AccountUser pAccountUser)
    throws DataException
  {
    DataAccessApi da = getClientRep(pClientId);
    da.setCurrentUser(pAccountUser);
    return da;
  }

  /**
   * Synchronized on the class so two threads asking for the same id cannot both create and
   * register a rep.
   */
  private synchronized static DataAccessApi getClientRep(Object pClientId)
    throws DataException
  {
    DataAccessApi clientRep = null;

    // get the client rep for the specified client id
    WeakReference clientRepRef = (WeakReference) activeClients.get(pClientId);
    if (null == clientRepRef)
    {
      // create the rep
      clientRep = new RdbiSiteRep(pClientId);

      // register it
      activeClients.put(pClientId, new WeakReference(clientRep));
    }
    else
    {
      // client rep for this clientId is a WeakReference
      clientRep = (DataAccessApi) clientRepRef.get();
      // The key is still mapped but its rep was collected; the recursive call then takes the
      // create branch, so the recursion is one level deep.
      if (null == clientRep)
      {
        // the client rep was garbage collected; drop the entry and create a new one
        activeClients.remove(pClientId);
        clientRep = getClientRep(pClientId);
      }
    }
    return clientRep;
  }
}
