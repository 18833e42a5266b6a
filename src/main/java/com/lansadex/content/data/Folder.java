package com.lansadex.content.data;

import com.lansadex.content.data.error.DataException;
import com.lansadex.content.security.error.ContentSecurityException;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

public
interface Folder
  extends Siteable, Folderable, Unique, Editable, Nameable, Publishable
{
  /**
   * Iterates over the folder's direct contents.
   */
  public
  Iterator getContents ()
    throws DataException;

  /**
   * Same contents, ordered by the given comparator.
   */
  public
  Iterator getContentsSorted (FolderElementComparator comparator)
    throws DataException;

  /**
   * Only items the selector accepts.
   */
  public
  Iterator getContentsSelected (FolderElementSelector selector)
    throws DataException;

  public
  Iterator getContentsSelectedSorted 
    (FolderElementSelector selector, FolderElementComparator comparator)
    throws DataException;

  /**
   * Returns the contents of this folder as a list. All elements of the list are
   * objects of the Folderable interface.
   * 
   * @return a list of <code>Folderable</code> objects
   */
  
  public
  List getContentList ()
    throws DataException;

  /**
   * List forms mirror the iterator forms: sorted, selected, or both.
   */
  public
  List getContentList (FolderElementComparator comparator)
    throws DataException;

  public
  List getContentList (FolderElementSelector selector)
    throws DataException;

  public
  List getContentList 
    (FolderElementSelector selector, FolderElementComparator comparator)
    throws DataException;

  /**
   * Tells whether this folder is root.
   *
   * @return  <code>true</code> if this <code>Folder</code> is the root
   * folder for this <code>Site</code>
   */

  public
  boolean isRoot()
    throws DataException;

  /**
   * Tells if the folder is the system root folder.
   */

  public
  boolean isSystemRoot()
    throws DataException;

  /**
   * Whether this folder is hidden.
   *
   * @return the hidden status
   */

  public
  boolean isHidden();

  /**
   * Tells whether this folder contains another folder.
   * @param folder folder to test
   * @return  whether the folder is contained in this folder.
   */

  public
  boolean contains (Folder folder)
    throws DataException;

  /**
   * Get an object specified by a path in the content site.
   */

  public Folderable getObjectByPath (String[] path, Class which)
      throws DataException;

  /**
   * Get an object specified by a path in the content site.
   */

  public Folderable getObjectByPath (String path, Class which)
      throws DataException;

  /**
   * Copies the given items into this folder.
   *
   * @param pFolderables the <code>Folderable</code> objects to copy
   *
   * @throws DataException
   * @throws ContentSecurityException
   *
   * @see Folderable
   */

  public
  void copyItems (List pFolderables)
    throws DataException, ContentSecurityException;

  /**
   * Copies an item into this folder.
   *
   * @param pFolderable The <code>Folderable</code> to be copied.
   * @see #copyItems
   *
   * @return The new object
   * @see Folderable
   *
   * @throws DataException
   * @throws ContentSecurityException
   */
  
  public
  Folderable copyItem (Folderable pFolderable)
    throws DataException, ContentSecurityException;

  /**
   * Copies an item into this folder under the given name.
   *
   * @param pFolderable  The <code>Folderable</code> to be copied.
   * @param pName        The name of the copy.
   *
   * @return  The new object.
   *
   * @see Folderable
   *
   * @throws DataException
   * @throws ContentSecurityException
   */
  
  public
  Folderable copyItem (Folderable  pFolderable, String pName)
    throws DataException, ContentSecurityException;

  /**
   * Copies the contents of another folder into this folder.
   *
   * @param pFolder the source folder
   *
   * @see Folder#copyItems
   *
   * @throws DataException
   * @throws ContentSecurityException
   */
  
  public
  void copyContents (Folder pFolder)
    throws DataException, ContentSecurityException;

  /**
   * Moves the item into this folder; may be refused with a ContentSecurityException.
   */
  void moveItem(Folderable pFolderable)
    throws DataException, ContentSecurityException;

  /**
   * Returns the portlet configurations tied to this folder.
   */
  Set getPortletConfigs()
    throws DataException;
}
