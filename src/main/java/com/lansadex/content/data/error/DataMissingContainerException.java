package com.lansadex.content.data.error;

import com.lansadex.content.ContentException;

/**
 * Propagate the necessary containers to create a new container on create has
 * not happened.
 *
 */
public class    DataMissingContainerException
    extends     DataInvalidContainerException
{
    /**
     * Constructor.
     *
     * @param   debugMessage    Debugging message.  While the user will never
     *                          see this, it is included to help the developer
     *                          determine the error's cause.
     * @param   itemName    Name of the invalid container.
     */
    public  DataMissingContainerException   (final String   debugMessage,  final String   itemName)
    {
        super(debugMessage, "DataMissingContainer", ContentException.createParams(itemName));
    }
}
