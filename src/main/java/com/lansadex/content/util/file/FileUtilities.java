package com.lansadex.content.util.file;

import com.lansadex.content.Names;
import com.lansadex.content.publish.Paths;
import com.lansadex.util.ByteArraySink;
import com.lansadex.util.DataBytes;
import com.lansadex.util.FileSource;
import com.lansadex.util.StringSink;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;

/*
 * Consists of static methods for work with file system folder paths
 * including conversions between relative, absolute, etc.
 */


public class FileUtilities {

   // folder name representing the current folder
   public static final String CURRENT_DIR = ".";
   // folder name representing the parent folder of the current folder
   public static final String PARENT_DIR = "..";

   // seperator character for folders in a url or path
   public static final String PATH_SEPARATOR = "/";
   public static final char PATH_SEPARATOR_CHAR = '/';
   public static final char BACKWARD_PATH_SEPARATOR_CHAR = '\\';
   // seperator charter for an extension in a file name
   public static final String EXTENSION_SEPARATOR = ".";
   public static final char EXTENSION_SEPARATOR_CHAR = '.';

   public static final String PROTOCOL_SEPARATOR = ":";
   public static final char PROTOCOL_SEPARATOR_CHAR = ':';

   public static char SINGLE_QUOTE_CHAR = '\'';
   public static char DOUBLE_QUOTE_CHAR = '"';

   // uses URL's to determine relative path
   // if the base and target have a different protocol, host, or
   // port, then the target is returned unchanged

   public static URL relativeUrl(URL base, URL target)
   {
      URL result = null;

      try {
         String targetProtocol = target.getProtocol();
         String targetHost = target.getHost();
         int    targetPort = target.getPort();

         if (    (base.getProtocol().equals(targetProtocol))
              && (base.getHost().equals(targetHost))
              && (base.getPort() == targetPort))
         {
            result = new URL(targetProtocol, targetHost, targetPort,
                             relativePath(base.getFile(), target.getFile()));
         } else {
            result = target;
         }
      } catch (MalformedURLException e) {
         throw new IllegalArgumentException("FileUtilities.relativeUrl(): unexpected exception" + e);
      }

      return result;
   }

   // returns the relative url based on the base and target url's
   // each resolves to a path starting with '/', such as "/a/b/c.gif"
   // if absolute along the path.
   // if the base and target have a different protocol, location, or
   // port, then the target path is returned instead of the relative path
   public static String relativeUrl(String base, String target)
   {
      String result = null;

      try {
         URL baseUrl = new URL(base);
         URL targetUrl = new URL(target);

         String targetProtocol = targetUrl.getProtocol();
         String targetHost = targetUrl.getHost();
         int    targetPort = targetUrl.getPort();

         if (    (baseUrl.getProtocol().equals(targetProtocol))
              && (baseUrl.getHost().equals(targetHost))
              && (baseUrl.getPort() == targetPort))
         {
            result = relativePath(baseUrl.getFile(), targetUrl.getFile());
         } else {
            result = target;
         }
      } catch (MalformedURLException e) {
         throw new IllegalArgumentException("FileUtilities.relativeUrl(): unexpected exception" + e);
      }

      return result;
   }

   // returns the relative path from the base to the target path.
   // both the base and target paths must be either relative or absolute else
   // the target is returned unchanged.

   public static String relativePath(String base, String target)
   {
      // The empty string counts as relative, so "" and "a/b" are treated alike; checking for ""
      // first keeps charAt(0) from throwing.
      boolean baseRoot = !base.equals("") && (base.charAt(0) == PATH_SEPARATOR_CHAR);
      boolean targetRoot = !target.equals("") && target.charAt(0) == PATH_SEPARATOR_CHAR;

      if (baseRoot != targetRoot)
         // return the target unchanged
         return target;

      // The file name is cut off first, so the folder loop compares folders only; a target ending
      // in '/' gives an empty file name.
      String file = getFileFromPath(target);
      String[] baseDirs = arrayFromDirPath(base);
      String[] targetDirs = arrayFromDirPath(target);

      int minLength = Math.min(baseDirs.length, targetDirs.length);

      // iterate thru the paths until the first difference is found

      boolean match = true;
      int diffIndex = 0;
      // diffIndex ends as the count of leading folders shared, compared without regard to case;
      // for "/a/b/x.gif" against "/a/c/y.gif" it is 1.
      for (int i = 0; match && i < minLength; i++) {
         if (!baseDirs[i].equalsIgnoreCase(targetDirs[i])) {
            diffIndex = i;
            match = false;
         } else {
           diffIndex = i + 1;
         }
      }

      // resolve the starting path elements

      String prefix = "";

      // go take what is left of the base folders
      for (int i = diffIndex; i < baseDirs.length; i++)
         prefix += PARENT_DIR + PATH_SEPARATOR;

      // Given a base list of A/B/C/D/E and a target list of A/B/C/F/G
      //       the last index is 2.  i.e C
      //       the difference index is 3, the index of D
      //       thus, we would go to the parent twice, once for D, once for E

      // go down what is left of the target dirs
      String suffix = "";
      // Each remaining target folder adds a trailing '/', so the result is "../" entries, then
      // target folders, then the file, e.g. "../c/y.gif".
      for (int i = diffIndex; i < targetDirs.length; i++)
         suffix += targetDirs[i] + PATH_SEPARATOR;

      return prefix + suffix + file;
   }

   // translates a relative path to an absolute one, given the absolute base
   // path of the folder the relative path start from.

   public static String absolutePath(String base, String target)
   {
      // we're getting paths served up from windows and unix

      base = base.replace(BACKWARD_PATH_SEPARATOR_CHAR, PATH_SEPARATOR_CHAR);
      // Backslashes become '/' in both paths before any check, so Windows and Unix inputs are
      // handled the same way.
      target = target.replace(BACKWARD_PATH_SEPARATOR_CHAR, PATH_SEPARATOR_CHAR);

      // An empty target throws at charAt(0) here; an empty base returns the target as is.
      if (base.equals("") || target.charAt(0) == PATH_SEPARATOR_CHAR)
         // no base or target is absolute
         return target;

      // The base is made absolute and given a trailing '/', so the whole base counts as folders
      // and none of it is taken as a file name.
      if (base.charAt(0) != PATH_SEPARATOR_CHAR)
         base = PATH_SEPARATOR + base;

      String file = getFileFromPath(target);

      if (!base.endsWith(PATH_SEPARATOR))
         base += PATH_SEPARATOR;

      String[] baseDirs = arrayFromDirPath(base);
      String[] targetDirs = arrayFromDirPath(target);

      // flatten targets that reduce to '${parent}'

      int baseDirStart = baseDirs.length;

      String targetPath = "";

      for (int i = 0; i < targetDirs.length; i++) {
         // "." parts are skipped and each ".." drops one base folder; a ".." after a named part
         // still removes a base folder rather than that part.
         if (targetDirs[i].equals(CURRENT_DIR)) {
            continue;
         } else if (targetDirs[i].equals(PARENT_DIR)) {
            // go up a directory in the base path
            if (baseDirStart > 0)
               baseDirStart --;
            else
               // error - have gone to the root
               return "";
         } else {
            // A ".." with no base folder left returns "", so callers must treat "" as going above
            // the root.
            targetPath += targetDirs[i] + PATH_SEPARATOR;
         }
      }

      String basePath = PATH_SEPARATOR;

      for (int i = 0; i < baseDirStart; i++) {
         basePath += baseDirs[i] + PATH_SEPARATOR;
      }

      return basePath + targetPath + file;
   }

   // removes the file portion of the path and returns the directories in an
   // array of strings.
   public static String[] arrayFromDirPath(String path)
   {
      String dirPath = getDirectoryFromPath(path);
      // Empty parts from "//" or a leading '/' are dropped by the tokenizer, so "/a//b/c.gif"
      // gives ["a", "b"].
      return arrayFromFilePath(dirPath);
   }

   // breaks the file path into array elements containing each part such
   // as is path of '/a/b/c.gif' would be broken into three array elements
   // "a", "b", and "c.gif".  The '/' must occur at the start of the path
   // in order to generate an absolute path array.  (Relative path lose this
   // character.)
   public static String[] arrayFromFilePath(String path)
   {
      // Only '/' splits parts here; backslashes stay inside names.
      StringTokenizer pathComponents = new StringTokenizer(path, PATH_SEPARATOR);

      String[] pathStrings = new String[pathComponents.countTokens()];

      int i = 0;

      while (pathComponents.hasMoreTokens()) {
         pathStrings[i] = pathComponents.nextToken();
         i++;
      }

      return pathStrings;
   }

   // given a component array, add the seperators and construct a path.
   // current implementation assumes the path is absolutely, but the
   // absolute argument can control whether it is or is not.
   public static String arrayToPath(String[] pathArray, boolean absolute)
   {
      String result = "";

      for (int i = 0; i < pathArray.length; i++) {
         // Only the first part drops its '/'; an empty array gives "".
         if (i == 0 && !absolute)
            // '/' is not added to the relative path
            result += pathArray[i];
         else
            result += PATH_SEPARATOR_CHAR + pathArray[i];
      }

      return result;
   }

   /**
    * Returns up to and including the second to last '/', so "/a/b/c.gif" gives "/a/"; with only
    * one '/', lastIndexOf gives -1 and the result is "".
    */
   public static String getParentDirectoryFromPath(String path)
   {
      String result = "";

      int lastSlash = path.lastIndexOf(PATH_SEPARATOR);

      if (lastSlash != -1) {
         int nextSlash = path.lastIndexOf(PATH_SEPARATOR, lastSlash - 1);

         result = path.substring(0, nextSlash + 1);
      }

      return result;
   }

   /**
    * Keeps the trailing '/', so "/a/b/c.gif" gives "/a/b/"; a path with no '/' gives "".
    */
   public static String getDirectoryFromPath(String path)
   {
      String result = "";

      int lastSlash = path.lastIndexOf(PATH_SEPARATOR);

      if (lastSlash != -1) {
         result = path.substring(0, lastSlash + 1);
      }

      return result;
   }

   /**
    * With no '/' the whole path is the file name; a path ending in '/' gives "".
    */
   public static String getFileFromPath(String path)
   {
      String file = path;

      int lastSlash = path.lastIndexOf(PATH_SEPARATOR);
      if (lastSlash != -1 && lastSlash < path.length())
         file = path.substring(lastSlash + 1);

      return file;
   }

   /**
    * Only the last '.' splits, so "a.tar.gz" gives base "a.tar"; a name like ".cfg" gives an empty
    * base.
    */
   public static String getFileBaseFromPath(String path)
   {
      String file = getFileFromPath(path);

      String base = file;

      int dotIndex = file.lastIndexOf(EXTENSION_SEPARATOR_CHAR);
      if (dotIndex != -1)
         base = file.substring(0, dotIndex);

      return base;
   }

   /**
    * The extension keeps its leading '.', e.g. ".gif"; with no '.' in the file name the result is
    * "".
    */
   public static String getExtensionFromPath(String path)
   {
      String extension = "";

      String file = getFileFromPath(path);

      int dotIndex = file.lastIndexOf(EXTENSION_SEPARATOR_CHAR);
      if (dotIndex != -1)
         extension = file.substring(dotIndex);

      return extension;
   }

   public static String getExtension(File file)
   {
      String name = file.getName();
      int index = name.lastIndexOf(EXTENSION_SEPARATOR_CHAR);

      return index == -1 ? "" : name.substring(index);
   }

   // inserts the path relative to the context path in the url
   public static String insertPathInUrl(String url, String newPath)
   {
      String result = url;

      try {
         // The new part goes in front of the existing path; if newPath already starts with '/',
         // the result has "//".
         URL baseUrl = new URL(url);
         String path = baseUrl.getFile();
         path = PATH_SEPARATOR + newPath + path;

         URL newUrl = new URL(baseUrl.getProtocol(), baseUrl.getHost(),
                              baseUrl.getPort(), path);

         result = newUrl.toString();

      } catch (MalformedURLException e) {
         System.out.println("FileUtilities.insertPathInUrl malformed URL " + e);
      }
      return result;
   }

   public static String cleanupPath(String path)
   {
      StringBuffer result = new StringBuffer();
      final char[] temp = new char[1];

      // Separators '/', '.' and ':' pass through; every other character is encoded on its own
      // through Paths.encodeName.
      for (int i = 0; i < path.length(); i++) {
         int c = path.charAt(i);
         if (PATH_SEPARATOR_CHAR == c  || EXTENSION_SEPARATOR_CHAR == c || PROTOCOL_SEPARATOR_CHAR == c)
            result.append((char)c);
         else {
             temp[0] = (char)c;
             result.append(Paths.encodeName(new String(temp)));
         }
      }

      return new String(result);
   }

   public static String cleanupPath(String folder, String file)
   {
      StringBuffer result = new StringBuffer();

      result.append(cleanupPath(folder));

      final char[] temp = new char[1];

      // Only '.' passes through in the file part, so '/' and ':' there get encoded too.
      for (int i = 0; i < file.length(); i++) {
         int c = file.charAt(i);
         if (EXTENSION_SEPARATOR_CHAR == c)
            result.append((char)c);
         else {
             temp[0] = (char)c;
             result.append(Paths.encodeName(new String(temp)));
         }
      }

      return new String(result);
   }

   /**
    * concatenates two path strings resolving redundant '/' characters acording
    * to the following rules:
    *
    * 1) a 'x' + 'y' yields 'x/y'
    * 2) a 'x/' + 'y' yields 'x/y'
    * 3) a 'x' + '/y' yields 'x/y'
    * 4) a 'x/' + '/y' yields 'x/y'
    *
    */
   public static String concatPaths(String path1, String path2)
   {
      // An empty side returns the other as is, with no '/' added.
      if (path1.length() == 0)
         return path2;

      if (path2.length() == 0)
         return path1;

      char last = path1.charAt(path1.length() - 1);
      char first = path2.charAt(0);

      if (last == PATH_SEPARATOR_CHAR && first == PATH_SEPARATOR_CHAR) {
         // toss the first character from the second path segment
         return path1 + path2.substring(1);

      } else if (last != PATH_SEPARATOR_CHAR && first != PATH_SEPARATOR_CHAR) {
         // add a character to concat the two paths
         return path1 + PATH_SEPARATOR + path2;
      } else {
         // exactly one '/' already exists, just concat them together
         return path1 + path2;
      }

   }

   /**
    * @param paths  the array of paths to concat.  Must be an absolute path
    *  in order to be concatenated in the order given.  Empty strings and nulls
    *  will be disregarded.  The redundant '/' rules in the concatPaths(String, String)
    *  also apply here.
    */
   public static String concatPaths(String[] paths)
   {
      String result = "";

      // Nulls are skipped; empty strings fall through to the empty case of the two-string form.
      for (int i = 0; i < paths.length; i++)
         if    (null != paths[i])
            result = concatPaths(result, paths[i]);
      return result;
   }

   /**
    * Returns the canonical path for this path.
    * Each component other than "." and ".." is translated to a valid name;
    * the path stays absolute or relative as given.
    */

   public static String getCanonicalPath(String path)
   {
      // Empty parts are dropped in the split, so "a//b" becomes "a/b" and a trailing '/' is lost.
      String[] pathArray = arrayFromFilePath(path);

      boolean absolute = isAbsolute(path);

      for (int i = 0; i < pathArray.length; i++) {
         String component = pathArray[i];

         if (component.equals(CURRENT_DIR)
             || component.equals(PARENT_DIR)) {
            // no mapping of names to canonical form
            continue;
         }

         // check the component for invalid names
         pathArray[i] = Names.translate(pathArray[i]);
      }

      String canonicalPath = arrayToPath(pathArray, absolute);
      return canonicalPath;
   }

   public static boolean isAbsolute(String path)
   {
      if (path == null || path.length() == 0 || path.charAt(0) != PATH_SEPARATOR_CHAR)
         return false;
      else
         return true;
   }

   /**
    * Given a pathname as a string, returns true if the pathname
    * matches a given regular expression. For purposes of this method, a
    * url is of the form [protocol]:[address].[extension]
    *
    * <p> The given regular expression is compared with the pathname including
    * the initial protocol indicator(i.e. mailto:)
    */

   public static boolean isUrl(String path)
   {
      RE re = null;

      try {
         // Matches one or more letters followed by ':' at the start, such as "mailto:", so "c:/x"
         // also counts as a URL. The pattern is compiled on every call.
         re = new RE("^[:alpha:]+:", RE.MATCH_SINGLELINE);
      } catch (RESyntaxException e) {
         return false;
      }

      return re.match(path);

   }

   public static boolean isQuotedChar(char ch)
   {
      return ch == SINGLE_QUOTE_CHAR || ch == DOUBLE_QUOTE_CHAR;
   }

   public static boolean isQuoted(String name)
   {
      boolean quoted = false;

      // Needs at least two characters, so a lone quote is not counted as quoted; the two ends must
      // be the same quote mark.
      if (name != null && !name.equals("") && name.length() > 1) {
         char first = name.charAt(0);
         char last = name.charAt(name.length() - 1);

         quoted = isQuotedChar(first) && (first == last);
      }

      return quoted;
   }

   public static String trimQuotes(String path)
   {
      if (path == null)
         return null;

      // Whitespace is trimmed before the quote check, and the trimmed value is returned even when
      // there are no quotes.
      path = path.trim();

      if (isQuoted(path))
         return path.substring(1, path.length() - 1);

      return path;
   }

   /**
    *  Adds "quotation" marks around a path if the path is not already quoted.
    */

   public static String addQuotes(String path)
   {
      // Checks only the outer quotes; inner quotes are not escaped.
      if (isQuoted(path))
         return path;
      else
         return "\"" + path + "\"";
   }

   /**
    * Adds the file path separator to the end of a folder path.
    */

   public static String addSeparator(String path)
   {
      String result = path;

      // Empty input throws at charAt; the same holds in removeSeparator. Only one '/' is ever
      // added or removed.
      char lastChar = path.charAt(path.length() - 1);

      if (lastChar != PATH_SEPARATOR_CHAR)
          result += PATH_SEPARATOR;

      return result;
   }

   /**
    * Removes the file path separator from the end of a folder path.
    */

   public static String removeSeparator(String path)
   {
      String result = path;

      char lastChar = path.charAt(path.length() - 1);

      if (lastChar == PATH_SEPARATOR_CHAR)
          result = path.substring(0, path.length() - 1);

      return result;
   }

// I/O Utilities

    public static byte[] readFile(File file) throws IOException
    {
        ByteArraySink byteArraySink = new ByteArraySink();
        DataBytes.copy(new FileSource(file), byteArraySink);
        return byteArraySink.getBytes();
    }

    public static String readTextFile(File file, String encoding) throws IOException
    {
        StringSink stringSink = new StringSink(encoding);
        DataBytes.copy(new FileSource(file), stringSink);
        return stringSink.toString();
    }

}
