package com.lansadex.content.data.error;

import com.lansadex.content.ContentException;

/**
 * Thrown when attempting to copy a folder into itself.
 */
public class DataCopyFolderIntoSelfException extends DataException
{
    public DataCopyFolderIntoSelfException(String folderName)
    {
        // The folder name is the only message parameter; the debug message is fixed.
        super("Copy error copying folder into self", "NavigatorCopyFolderIntoSelf", ContentException.createParams(folderName));
    }
}
