package com.lansadex.content.data.error;

import com.lansadex.content.ContentException;

/**
 * error thrown when an attempt is made to add a container inside of a folder
 */

public class    DataFolderContainsContainerException
    extends     DataInvalidContainerException
{
    /**
     * Constructor.
     *
     * @param debugMessage message
     * @param containerName     Name of the container.
     */
    public  DataFolderContainsContainerException    (final String debugMessage, final String containerName)
    {
        // The container's name is the only resource parameter; the reason tag is fixed.
        super(debugMessage, "DataFolderContainsContainer", ContentException.createParams(containerName));
    }
}
