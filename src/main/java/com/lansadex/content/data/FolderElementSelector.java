package com.lansadex.content.data;

/**
 * Determines content matching a criteria for the
 * <code>getContents()</code> methods of a folder.
 * Use this interface to subselect items in a folder.
 *
 * @see FolderElementComparator
 *
 * @see Folder
 */

public
interface FolderElementSelector
{
  /**
   * Tests if an object should be selected.
   *
   * @param candidate
   *
   * @return <code>true</code> the object meets the selection criteria, <code>false</code> otherwise.
   */

  public
  boolean accepts (Folderable candidate);
}
