package com.lansadex.content.rdbms.files;

import java.io.File;
import java.io.FilenameFilter;

/**
 * A file filter that accepts storage folder and file names:
 * a "D" or "F" followed by two hex digits, in any case.
 */
class StorageFolderFilter implements FilenameFilter
   {
   
   // ----- Instance Data -----

   private final FileTreeDeleter driver;


   // ----- Constructors -----

   /**
    * Constructs a {@link StorageFolderFilter StorageFolderFilter},
    * that accepts a pair of hex digits in a path.
    */
   StorageFolderFilter(FileTreeDeleter driver) {
      this.driver = driver;
   }

   
   // ----- API -----
   
   /**
    * Returns true if the given name could be a storage
    * folder or file name.
    */
   public boolean accept(File dir, String name)
   {
      // Only three-character names match; for example "d0a" passes and "D0" or "D0A1" fail.
      if (name.length() != 3) return false;
      // Upper-casing makes the letter test case-insensitive; Character.digit already accepts both
      // cases.
      name = name.toUpperCase();
      if (name.charAt(0) != 'D' && name.charAt(0) != 'F') return false;
      if (Character.digit(name.charAt(1), 16) == -1) return false;
      if (Character.digit(name.charAt(2), 16) == -1) return false;
      return true;
   }
}
