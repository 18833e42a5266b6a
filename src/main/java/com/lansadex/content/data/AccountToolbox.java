/*
 * Declares lookups for users, groups, accounts and sections, plus the administrator, accounts in a
 * section, groups holding an activity right, and roles.
 */
package com.lansadex.content.data;

import com.lansadex.content.data.error.DataException;
import com.lansadex.content.security.error.ContentSecurityException;

import java.util.Collection;
import java.util.Set;

// API for looking up accounts
public interface AccountToolbox
{
  /**
   * The int and Unique.Id overloads below reach the same kinds of record through two identifier
   * forms.
   */
  public AccountUser getUserById(int id)throws DataException;
  public AccountUser getUserById(Unique.Id id)throws DataException;
  public AccountGroup getGroupById(int id)throws DataException;
  public AccountGroup getGroupById(Unique.Id id)throws DataException;
  public Account getAccountById(Unique.Id id)throws DataException;
  public Account getAccountById(int id)throws DataException;
  public Folder getSectionById(int id)throws DataException;
  public Folder getSectionById(Unique.Id id)throws DataException;
  public AccountUser getAdministrator()throws DataException;
  public Collection getAllAccountsBySection(Folder section) throws DataException;
  public Set getGroupsByActivityRight(String strActivity) throws DataException;
  public Collection getRoles();

  // portal equivalents for authentication
  public Account getPortalAccount(String userName) throws DataException;
  /**
   * Portal lookups resolve accounts from portal-side keys: a user name or an int class id.
   */
  public AccountUser getPortalUser(int classId) throws DataException;
  public AccountGroup getPortalGroup(int classId) throws DataException;
  /**
   * Unlike the lookups, authentication signals failure with ContentSecurityException instead of
   * DataException.
   */
  public AccountUser authenticatePortalUser(int userId) throws ContentSecurityException;
}
