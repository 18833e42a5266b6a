package com.lansadex.content.publish;

import com.lansadex.content.ContentSystem;
import com.lansadex.content.Names;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Folderable;
import com.lansadex.content.data.error.DataException;
import com.lansadex.util.http.URLEncoder;

import java.io.UnsupportedEncodingException;

/**
 * Simple utility class for doing path calculations and encoding the names
 * used in publishing paths.
 */
public class Paths
{
    /** The boolean property that controls whether encoded filenames keep their Unicode escapes. */
    public static final String ENCODE_FILENAME_FLAG_PROPERTY = "PublishUnicodeFilename";
    
    /** The default behavior for encoding. */
    public static final boolean DEFAULT_ENCODE_FLAG = true;

    /** Shared empty path used when there is no start folder. */ 
    private static final String[] EMPTY_FOLDER_ARRAY = new String[0];

    
    /**
     * Calculates the relative path between <code>start</code> and
     * <code>end</code>, including <code>finalName</code>.
     * 
     * @param start The object we're treating as the start of the calculation.
     * @param end The object we're treating as the end of the calculation.
     * @param finalName The name we're appending to the path.
     * @param extension The extension we're appending to the path.
     * @return The relative location of <code>end</code> to <code>start</code>.
     * @exception DataException Thrown when the paths of the objects cannot be read.
     * @see #make(Folderable, String, String)
     */
    public static String make(Folderable start, Folderable end, String finalName, String extension)
        throws DataException
    {
        // A null end gives no folder part, so the result is only the encoded file name.
        String folder = end == null ? "" : getFolderString(start, end);
        String file = make(end, finalName, extension);
        return folder + file;
    }

    /**
     * Builds an encoded file name with its extension. If no extension is
     * given and the item isn't a folder, the extension is taken from the name.
     * 
     * @param item The item.
     * @param finalName The name; <code>null</code> is treated as empty.
     * @param extension The extension; <code>null</code> is treated as empty.
     * @return The encoded file name of the item.
     * @see #make(Folderable, Folderable, String, String)
     */
    public static String make(Folderable item, String finalName, String extension)
    {        
        if (null == finalName)
            finalName = "";
        // An extension like "*.html" or "?html" becomes ".html", and a lone "." or blank extension
        // counts as none.
        if (null == extension || 0 == extension.length())
            extension = "";
        else
        {
            extension = extension.trim();
            if (extension.length()>0 && (extension.charAt(0) =='*' || extension.charAt(0) == '?'))
                extension = extension.substring(1);
            if (extension.equals("."))
                extension = "";
            if (extension.length()>0 && extension.charAt(0) != '.')
                extension = '.' + extension;
        }
        // We only perform inspection if there is no extension and if it isn't a folder.
        if (extension.length()==0 && !(item instanceof Folder))
        {
            // A trailing dot, as in "report.", does not split off an extension; "report.pdf"
            // becomes "report" plus ".pdf", with both parts encoded separately.
            int index = finalName.lastIndexOf('.');
            if (index != -1 && index != finalName.length()-1)
            {
                extension = '.' + encodeName(finalName.substring(index+1));
                finalName = finalName.substring(0, index);
            }
        }

        return encodeName(finalName) + extension;
    }
    
    /**
     * Gets the path of an item through the folder hierarchy.
     * The result path will have a trailing slash.
     * 
     * @param folderable the folder object being sought.
     * @return the encoded path of the item through the folder hierarchy.
     */
    public static String getFolderString(Folderable folderable) throws DataException
    {
        return getFolderString(null, folderable);
    }

    /**
     * Gets a (relative) path from one item to another, expressed as a relative
     * path through the folder hierarchy. The result will usually be something like "../../../folder/stuff/".
     * The result path will have a trailing slash.
     * 
     * @param start the folder we're calculating from.
     * @param end the folder we're returning the relative path to.
     * @return a relative path from one item to another, expressed as a relative
     * path through the folder hierarchy.
     */
    public static String getFolderString(Folderable start, Folderable end)     
        throws DataException
    {
        // The arrays from getPath are encoded in place, on the assumption that getPath hands back
        // arrays this method may change.
        String original[] = null == start ? EMPTY_FOLDER_ARRAY : start.getPath();
        String target[] = end.getPath();
        
        for (int i=0; i<original.length; i++)
            original[i] = encodeName(original[i]);
        for (int i=0; i<target.length; i++)
            target[i] = encodeName(target[i]);
        
        // Now figure out the minimum number of '..' to replace.
        StringBuffer path = new StringBuffer(32*(1+original.length+target.length));
        int i;
        // i ends as the length of the shared leading segments; for a start of a/b/c and an end of
        // a/x the result is "../../x/".
        for (i=0; i<original.length && i<target.length; i++)
        {
            if (!original[i].equals(target[i]))
                break;
        }
        for (int j=i; j<original.length; j++)
            path.append("../");
        for (int j=i; j<target.length; j++)
            path.append(target[j]).append('/');
            
        return path.toString();
    }
    
    /**
     * Cleans a single name for use as an entry in the publication path.
     * The name is translated and URL encoded; if Unicode filenames are turned
     * off, the percent signs are removed and the result is lower-cased.
     * 
     * @param name The name (folder, file, extension, whatever) to be encoded.
     * @return The encoded name.
     */
    public static String encodeName(String name)
    {
        try
        {
            name = URLEncoder.encode(Names.translate(name), "UTF-8");
        }
        catch (UnsupportedEncodingException x)
        {
            // Only happens if UTF-8 is not supported.
            throw new RuntimeException(x.toString());
        }
        // If Unicode filenames are not wanted, strip the percent signs
        // and lower-case the rest.
        if (!ContentSystem.getBoolProperty(ENCODE_FILENAME_FLAG_PROPERTY, DEFAULT_ENCODE_FLAG))
        {
            int length = name.length();
            StringBuffer buffer = new StringBuffer(name.length());
            for (int i=0; i<length; i++)
            {
                char ch = name.charAt(i);
                if (ch !='%')
                    buffer.append(Character.toLowerCase(ch));
            }
            name = buffer.toString();
        }
        return name;
    }

}
