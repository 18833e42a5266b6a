package com.lansadex.content.rdbms;

import com.lansadex.content.data.error.DataException;
import com.lansadex.util.DataSource;
import com.lansadex.util.file.TempFile;

import java.util.List;
import java.util.Set;

/**
 * Definition of the RDBMS API for ContentItem objects.
 */
public interface RdbmsContentItems
  extends RdbmsArchivedContent, RdbmsDirectoryContent
  {

  /**
   * Searches the database for any DbContentItems with a given name.
   * @param   name  The name to search for.
   * @return  A set of ids of DbContentItems with the given name, or a set of
   *          zero size if no DbContentItems with the given name.
   * @throws  DataException  An error occurred.
   */
  public Set selectContentItemIdsByName(String name)
    throws DataException;

  /**
   * Same search as the name-only overload, but limited to items in the given folder.
   */
  public Set selectContentItemIdsByName(int folderId, String name)
    throws DataException;

  /**
   * Searches by a text value rather than by the item name; the parameter is still called name.
   */
  public Set selectContentItemIdsByTextValue(String name)
    throws DataException;
  
  public Set selectContentItemIdsByTextValue(int folderId, String name)
    throws DataException;

  /**
   * Returns a set even though a single id is passed in, so callers handle zero or one result the
   * same way.
   */
  public Set selectContentItemIdsByContentItemId(int id)
    throws DataException;

  /**
   * Returns ids for the given folder and text value; the method name does not say that they are
   * content item ids.
   */
  public Set selectIdsByTextValue(int folderId, String name)
    throws DataException;

  public Set selectContentItemIdsByAccountId(int accountId) throws DataException;
  
  /**
   * Narrows the account search to items of the given type id.
   */
  public Set selectContentItemIdsByAccountId(int accountId, int typeId) 
    throws DataException;
  
  
  /**
   * Returns the ids of the contentItems in the given folders that are
   * currently attached to an ApprovalProcess.
   */
  public Set selectContentItemIdsInWorkflowByFolderIds(Set folderIds)
    throws DataException;
  
  /**
   * Returns a list, not a set, unlike the selection methods above.
   */
  public List revertContentItemValues(
    DbContentType contentType, DbContentItem contentItem)
    throws DataException;
  
  /**
   * Creates a temporary file large enough to hold file contents.
   */
  public TempFile createTempFile()
    throws DataException;
  
  /**
   * Copies the file contents from a data source to the content server.
   * @param source    the source of the file contents
   * @return  An RdbmsFileContents object that allows access to the copied file.
   */
  public RdbmsFileContents insertFileContents(DataSource source)
    throws DataException;
  }
