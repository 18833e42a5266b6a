package com.lansadex.content.data.error;

import com.lansadex.content.ContentException;

/**
 * Not-found error for a folder named in the message; the folder name is the single resource
 * parameter.
 */
public class    DataFolderNotFoundException
    extends     DataNotFoundException
{
    /**
     * Constructor.
     *
     * @param errorMessageString message
     * @param strFolderName     Name of the folder not found.
     */
    public  DataFolderNotFoundException (final String errorMessageString, final String  strFolderName)
    {
        // The tag is fixed, and the caller's message is only for debugging.
        super(errorMessageString, "DataFolderNotFound", ContentException.createParams(strFolderName));
    }
}
