package com.lansadex.content.rdbms.files;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Deletes the file tree of a file system store: the "D" and
 * "F" storage folders under its root, its settings file and
 * any empty parent folders.
 */
class FileTreeDeleter
   {

   // ----- Instance Data -----

   private final FileSystemStore store;


   // ----- Constructors -----

   /**
    * Constructs an {@link FileTreeDeleter FileTreeDeleter},
    * that enumerates and deletes specialized file trees.
    */
   FileTreeDeleter(FileSystemStore store) {
      this.store = store;
   }


   // ----- API -----

   /**
    * Deletes the file store structure under the given root.
    */
   void run(final File root)
   {
      //
      // Enumerate all files and delete the bottom-most files and 
      // folders under the known root folder, then delete that folder
      //
      File[] list = listFiles(root);
      delete(list);

      //
      // Delete the settings file current, if any, and delete any
      // backup file. Finally, enumerate the hierarchy of parent 
      // folders, deleting each one in turn, until a failure to delete
      // indicates other data may reside in the parent paths.
      //
      File file = new File(root, "files.xml");
      file.delete();
      // The backup left by a signing is removed as well.
      store.getBackupFile(file).delete();
      // Parents are removed upward while empty, possibly above the store root.
      while ((file = file.getParentFile()) != null) {
         if (!file.delete()) break;
      }   
   } 

   /**
    * Deletes the provided list of files.
    */
   void delete(File[] list)
   {
      for (int i = 0; i < list.length; i++) {
         File file = list[i];

         // process any sub-directories bottom up
         if (file.isDirectory()) {
            // Children first, since File.delete fails on a non-empty directory.
            delete(listFiles(file));
         }
   
         // delete the file or directory
         file.delete();
      }
   }

   /**
    * Lists files under the provided directory.
    */
   File[] listFiles(File path) 
   {
      // Only storage-named entries are listed, so unrelated files under the root survive.
      FilenameFilter filter = new StorageFolderFilter(this);
      return path.listFiles(filter);
   }
}
