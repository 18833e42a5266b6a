/*
 * Prints an indented tree of folders and the items in them, starting from the system folder,
 * through the output and error methods inherited from DbTask. For each folder it checks that the
 * directory item exists, that it has the folder type, that the folder record exists and that its
 * contents can be read. Any failed check is reported through error() and abandons only that
 * folder. Subfolders recurse one level deeper, and each other item is looked up again through
 * selectDirectoryContent so its type can be compared before the item is printed with a type label.
 */
package com.lansadex.content.rdbms.util;

import com.lansadex.content.StringResource;
import com.lansadex.content.data.error.DataNotFoundException;
import com.lansadex.content.rdbms.DbDirectoryContent;
import com.lansadex.content.rdbms.DbDirectoryItem;
import com.lansadex.content.rdbms.DbFolder;
import com.lansadex.content.rdbms.Rdbms;
import com.lansadex.content.rdbms.RdbmsApi;

import java.util.Iterator;
import java.util.Set;

public class DbListFolderContents extends DbTask {
  public static void main(String[] args) {
    new DbListFolderContents().executeMain(args);
  }

  protected void doExecute() throws Exception {
    // db must be set before listFolder runs, because every recursive call reads it.
    db = Rdbms.getRdbmsApi();
    // The listing starts at the system folder at indent level 0.
    listFolder(RdbmsApi.SystemIds.SYSTEM_FOLDER, 0);
  }

  /**
   * level is the tree depth, printed as two spaces per level, so the system folder starts flush
   * left.
   */
  private void listFolder(int folderId, int level) throws Exception {
    DbDirectoryItem dirItem = null;

    try {
      dirItem = (DbDirectoryItem) db.getDirectory().select(folderId);
    } catch (DataNotFoundException x) {
      error("Expected directory item not found for folder id = " + folderId);
      return;
    }

    if (dirItem.itemType != DbDirectoryItem.Types.FOLDER) {
      error("Expected directory item type = 0 (" + new StringResource("DirectoryType0") + "), " + "but found type = " + dirItem.itemType + " (" + new StringResource("DirectoryType" + dirItem.itemType) + ")");
      return;
    }

    DbFolder folder = null;

    try {
      folder = (DbFolder) db.getFolders().select(folderId);
    } catch (DataNotFoundException x) {
      error("Expected folder not found for directory item id = " + folderId + " (name = \"" + dirItem.itemName + "\")");
      return;
    }

    // A folder's name is printed only after all the earlier checks on it have passed.
    indent(level);
    println(dirItem.itemName);

    Set items = null;

    try {
      items = db.getDirectory().selectFolderItems(folderId);
    }
    catch (DataNotFoundException x) {
      error("Expected folder contents not found for folder id = " + folderId + " (name = \"" + dirItem.itemName + "\")");
      return;
    }

    Iterator i = items.iterator();

    while (i.hasNext()) {
      DbDirectoryItem item = ((DbDirectoryContent) i.next()).directoryItem;
      int id = item.directoryId;

      // Subfolders skip the content check below; the recursive call prints their name and their
      // own items.
      if (item.itemType == DbDirectoryItem.Types.FOLDER) {
        listFolder(id, level + 1);
        continue;
      }

      DbDirectoryContent content = null;

      try {
        content = db.selectDirectoryContent(id);
      }
      catch (DataNotFoundException x) {
        error("Expected directory content object not found for id = " + id);
        // This return stops only the current folder's remaining items; a parent folder's loop
        // carries on.
        return;
      }

      // The type given in the folder listing must match the type from the separate content lookup.
      if (content.directoryItem.itemType != item.itemType) {
        error("Expected directory content type = " + item.itemType + " (" + new StringResource("DirectoryType" + item.itemType) + "), " + "but found type = " + content.directoryItem.itemType + " (" + new StringResource("DirectoryType" + content.directoryItem.itemType) + ")");
        return;
      }

      // Items sit one level below their folder; for example, an item in a level-1 folder gets four
      // spaces.
      indent(level + 1);

      // The label comes from the resource key "DirectoryType" plus the type number, e.g. type 0
      // gives key "DirectoryType0".
      String typeName = new StringResource("DirectoryType" + item.itemType).get();

      println(item.itemName + " (" + typeName + ")");
    }
  }

  private void indent(int level) {
    // The post-decrement prints exactly level copies; a level of zero or less prints nothing.
    while (level-- > 0) {
      print("  ");
    }
  }

  private RdbmsApi db = null;
}
