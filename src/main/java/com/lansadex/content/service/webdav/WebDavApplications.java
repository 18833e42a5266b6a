package com.lansadex.content.service.webdav;

import com.lansadex.content.ContentSystem;

import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * 
 * WebDavApplications is a singleton that contains a map of registed applications and there supported file extensions that 
 * are used to determine what application to tag the resource with.
 */
public class WebDavApplications 
{
    /* MS Word Application */
    private static final int MSWORD = 1;
    /* MS Excel Application */
    private static final int MSEXCEL = 2;
    /* MS PowerPoint Application */
    private static final int MSPOWERPOINT = 3;

    /* Map of regeister applications and their file extensions that is used to determine the app code given a filename */
    private static HashMap extenstionsToApplicationMap = null;

    /**
     * Initialize the supported application codes and their respective file extensions.
     */
    public static void initialize()
    {
        // Builds the map only on the first call. Later calls keep the extensions read the first
        // time, even if the properties have changed since.
        if (extenstionsToApplicationMap == null)
        {
            extenstionsToApplicationMap = new HashMap();
            // Each property is a comma-separated list. An extension listed under more than one
            // application maps to the one registered last, so PowerPoint wins over Excel, and
            // Excel over Word.
            addFileExtensionsToMap(ContentSystem.getProperty("WebDavMSWordExtensions"), new Integer(MSWORD));
            addFileExtensionsToMap(ContentSystem.getProperty("WebDavMSExcelExtensions"), new Integer(MSEXCEL));
            addFileExtensionsToMap(ContentSystem.getProperty("WebDavMSPowerPointExtensions"), new Integer(MSPOWERPOINT));
        }
    }

    /**
     * Returns the WebDav App Code assiciated with the file extension in the given file name.  If an app code isn't
     * associated with the extension of the file name, then return -1
     * 
     * @param fileName
     * @return
     */
    public static int getWebDavEnabledAppCodeFromFileName(String fileName)
    {
        Integer appCode = null;

        if (fileName != null)
        {
        	int idx = fileName.lastIndexOf(".");
        	
        	// Requiring idx > 0 means a name with no dot, or one whose only dot is the first
        	// character (".doc"), returns -1.
        	if (idx > 0)
        	{
        		// The extension keeps its leading dot: "Report.DOC" becomes ".DOC" and is looked
        		// up as ".doc". Configured entries must include the dot to match.
        		String extension = fileName.substring(idx);
        		// If initialize() has not run yet, every name returns -1.
        		if (extenstionsToApplicationMap != null)
                {
                    appCode =  (Integer)extenstionsToApplicationMap.get(extension.toLowerCase());
                }
        	}
        }
        
        return (appCode != null) ? appCode.intValue() : -1;        
    }

    /**
     * Registers the file extensions with the given application code in to a map that is used to return 
     * the application code assoicated with the file extension of the file name.
     * 
     * @param fileExts
     * @param appCode
     */
    private static void addFileExtensionsToMap(String fileExts, Integer appCode)
    {
        // TODO use regex
        if (fileExts != null)
        {
            // Tokens are not trimmed, so "doc, .xls" registers " .xls" with its leading space, and
            // that entry never matches a looked-up extension.
            StringTokenizer tokenizer = new StringTokenizer(fileExts, ",");
            while (tokenizer.hasMoreTokens())
            {
                extenstionsToApplicationMap.put(tokenizer.nextToken().toLowerCase(), appCode);
            }
        }
    }

}
