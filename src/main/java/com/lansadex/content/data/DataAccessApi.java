package com.lansadex.content.data;

import com.lansadex.content.data.error.DataException;

import java.util.Iterator;

/**
 * This interface is the entry point in the Content System data layer.
 * 
 * For a description of related objects refer to the {@link Editable},
 * {@link Unique} and {@link Nameable} interfaces.
 *
 * @see Editable
 * @see Nameable 
 */
public interface DataAccessApi
{
  /**
   * Returns a site given its unique ids.
   * 
   * @param id unique id of the site 
   * 
   * @return A {@link Site}
   *
   * @throws DataException
   */
  public Site getSite(String id) throws DataException;

  /**
   * Returns a collection of Sites.
   * 
   * @return An <code>Iterator</code> of Site objects.
   */
  public Iterator getAllSites();

  /**
   * Creates a site given its name.
   * 
   * @param name Name of site to create
   * 
   * @return A newly created {@link Site}
   *
   * @throws DataException
   */
  public Site createSite(String name) throws DataException;

  /**
   * Deletes the given site.
   * 
   * @param site Site to delete
   * 
   * @throws DataException
   */
  public void deleteSite(Site site) throws DataException;

  /**
   * The current account user.
   * 
   * @return current account user.
   */
  public AccountUser getCurrentUser();

  /**
   * Sets the <b>current</b> account user for this application.
   *
   * @param clientUser an AccountUser representing the <b>Current</b> user for
   *        this client application.
   */

  public void setCurrentUser(AccountUser clientUser);

  /**
   * Sets the versioning policy of the client repository. This controls how
   * objects are versioned.
   *
   * @param policy A <code>VersionPolicy</code> object.
   *
   * @see VersionPolicy
   */

  public void setVersionPolicy(VersionPolicy policy);

  /**
   * Gets the versioning policy.
   *
   * @return A {@link VersionPolicy} object.
   *
   * @see VersionPolicy
   */

  public VersionPolicy getVersionPolicy();
}
