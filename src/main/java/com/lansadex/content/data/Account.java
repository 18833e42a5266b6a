package com.lansadex.content.data;

import com.lansadex.content.data.error.DataException;
import com.lansadex.content.security.Permission;
import com.lansadex.content.security.Role;
import com.lansadex.content.security.error.ContentSecurityException;
import com.lansadex.content.util.portal.PortalId;

import java.io.Serializable;
import java.util.Set;

// Common superinterface for AccountUser and AccountGroup
public interface Account extends Nameable, Editable, Unique, Siteable, Serializable
{
  /**
   * Identifies the account on the portal; the class id and object id below are its parts.
   */
  public PortalId getPortalId();
  public int getPortalClassId();
  public int getPortalObjectId();
  public String getDescription();

  public void setDescription(String theDescription) throws DataException;

  // Getter - bulk access to the groups of this account
  public Set getGroups() throws DataException;

  // Refresh - to recompute fields computed from backing store
  public void refresh() throws DataException;

  // Various methods for checking permissions
  public boolean hasPermission(Folderable folderable, Permission permission) throws DataException;
  /**
   * Overloads without a Permission check a default permission picked by the implementation.
   */
  public boolean hasPermission(Folderable folderable) throws DataException;
  /**
   * Throws ContentSecurityException where hasPermission would return false.
   */
  public void checkPermission(Folderable folderable, Permission permission) throws ContentSecurityException, DataException;
  public void checkPermission(Folderable folderable) throws ContentSecurityException, DataException;
  /**
   * Returns the role this account holds on the given folderable.
   */
  public Role getRole(Folderable folderable) throws DataException;

  // Public method for getting login name
  public String getLoginName();
}
