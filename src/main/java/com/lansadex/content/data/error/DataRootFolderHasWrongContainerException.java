/*
 * Reports a root folder held by the wrong container, passing the folder name as the only message
 * parameter under a fixed reason key.
 */
package com.lansadex.content.data.error;

import com.lansadex.content.ContentException;

public class DataRootFolderHasWrongContainerException extends DataInvalidContainerException
{
	public DataRootFolderHasWrongContainerException(String debugMessage, String folderName) {
		super(debugMessage,
		    "DataRootFolderHasWrongContainer", ContentException.createParams(folderName));
    }
}
