package com.lansadex.content.data.error;

import com.lansadex.content.ContentException;

/**
 * Folder not empty exception
 */

public class    DataFolderNotEmptyException
    extends     DataException
{
    /**
     * Constructor.
     *
     * @param   debugMessage    Debugging message.  While the user will never see this,
     *                          it is included to help the developer determine the
     *                          error's cause.
     * @param   folderName      Name of the non-empty folder.
     */
    public  DataFolderNotEmptyException (final String   debugMessage, final String  folderName)
    {
        // The folder name is the single parameter of the fixed "DataFolderNotEmpty" reason.
        super(debugMessage, "DataFolderNotEmpty", ContentException.createParams(folderName));
    }
}
