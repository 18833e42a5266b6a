package com.lansadex.content.data.error;

import com.lansadex.content.ContentException;

/**
 * Invalid name of an item
 */

public class    DataInvalidNameException
    extends     DataException
{
    /**
     * Constructor.
     *
     * @param   debugMessage        Debugging message.  While the user will never see
     *                              this message, it is included to help the
     *                              developer determine the error's cause.
     * @param   name                Invalid name of item.
     */
    public  DataInvalidNameException    (final String debugMessage, final String    name)
    {
        // The invalid name is passed as given, null included, as the single parameter.
        super(debugMessage, "DataInvalidName", ContentException.createParams(name));
    }
}
