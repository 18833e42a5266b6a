/*
 * Declares folder queries that take or return sets of folder ids: parent folders, subfolders, and
 * the ids of folders with a given name.
 */
package com.lansadex.content.rdbms;

import com.lansadex.content.data.error.DataException;

import java.util.Set;

/**
 * Definition of the RDBMS API for Folder objects.
 */
public interface RdbmsFolders 
  extends RdbmsDirectoryContent
  {

public Set getParentFolderIds(Set folderIds)
  throws DataException;
    
public Set getSubFolderIds(Set folderIds)
  throws DataException;
  
public Set selectFolderIdsByName(String name)
  throws DataException;
  
  }
