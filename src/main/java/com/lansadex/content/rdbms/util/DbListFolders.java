/*
 * Prints the folder hierarchy under the system folder as an indented list of names, leaving out
 * every non-folder item. Each folder is checked for its directory item, its folder type, its
 * folder record and its readable contents before recursing. A failed check is reported through
 * DbTask's error() and stops only that branch of the tree.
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

public class DbListFolders extends DbTask {
  public static void main(String[] args) {
    new DbListFolders().executeMain(args);
  }

  protected void doExecute() throws Exception {
    // db is assigned before the first listFolder call, which depends on it.
    db = Rdbms.getRdbmsApi();
    listFolder(RdbmsApi.SystemIds.SYSTEM_FOLDER, 0);
  }

  /**
   * Each recursion level adds two spaces of indent to the folder's name.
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

    // The name is printed only after the directory, type and folder checks have all succeeded.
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

      // Only folder entries are followed; all other item types are passed over without output.
      if (item.itemType == DbDirectoryItem.Types.FOLDER) {
        listFolder(id, level + 1);
      }
    }
  }

  private void indent(int level) {
    // The post-decrement prints exactly level indents; zero prints none.
    while (level-- > 0) {
      print("  ");
    }
  }

  private RdbmsApi db = null;
}
