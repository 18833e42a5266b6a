/*
 * Declares lookups of portlet configs by content item id or portlet id, and of portlet id sets by
 * folder, by object id and type, or by folder with inheritance.
 */
package com.lansadex.content.rdbms;

import com.lansadex.content.data.error.DataException;

import java.util.Set;

/**
 * Definition of the RDBMS API for PortletConfig objects.
 */
public interface RdbmsPortletConfigs
  extends RdbmsDirectoryContent
  {
  public DbPortletConfig selectPortletConfigByContentItemId(int contentItemId)
    throws DataException;

  public Set selectPortletIdsByFolderId(int folderId)
    throws DataException;

  public Set selectPortletIdsByFolderIdInherited(int folderId)
    throws DataException;

  /**
   * Inherited lookup with an includeDeleted flag; the two-argument overload below takes no such
   * flag.
   */
  public Set selectPortletIdsByItemIdAndFolderIdInherited(int id, int folderId, boolean includeDeleted)
    throws DataException;

  public Set selectPortletIdsByItemIdAndFolderIdInherited(int id, int folderId)
    throws DataException;

  public DbPortletConfig selectPortletConfigByPortletId(int portletId)
    throws DataException;

  public Set selectPortletIdsByObjectId(int objectId,int type)
    throws DataException;

  }
