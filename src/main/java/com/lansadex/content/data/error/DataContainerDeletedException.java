/*
 * Invalid-container error for a deleted container. It uses the reason key "DataContainerDeleted"
 * with the container name as its one parameter.
 */
package com.lansadex.content.data.error;

import com.lansadex.content.ContentException;

public class DataContainerDeletedException extends DataInvalidContainerException
{
    public DataContainerDeletedException(String debugMessage, String containerName)
    {
        super(debugMessage, "DataContainerDeleted", ContentException.createParams(containerName));
    }
}
