/*
 * Declares data access for directory items: listing a folder's items, with or without a type
 * filter, finding directory ids by name or by parent type, reading a given or archived version's
 * data, and storing publishing information. Every method may throw DataException.
 */
package com.lansadex.content.rdbms;

import com.lansadex.content.data.error.DataException;

import java.net.URL;
import java.util.Set;

/**
 * Definition of the RDBMS API for directory items.
 */
public interface RdbmsDirectory
  extends RdbmsArchivedContent
  {

  public Set selectFolderItems(int folderId)
    throws DataException;
  
  public Set selectFolderItemsByType(int folderId, int typeId)
    throws DataException;
  
  /**
   * Stores the live and staging URLs for item id together with the id of the version last
   * published.
   */
  public void updatePublishingInfo(int id, URL liveUrl, URL stagingUrl,
    int lastPublishedVersionId)
    throws DataException;
    
  public int selectDirectoryIdByName(int folderId, int parentTypeId, String name)
    throws DataException;
  
  public Set selectDirectoryIdsByType(int parentTypeId)
    throws DataException;
  
  public DbDirectoryItem selectVersion(int directoryId, 
    int versionId)
    throws DataException;
  
  public DbDirectoryItem.Data selectDirectoryData(int parentTypeId)
    throws DataException;
    
  public DbDirectoryItem.Data selectArchivedDirectoryData(int dId, int versionId)
    throws DataException;
  }
