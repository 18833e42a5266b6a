package com.lansadex.content.data.error;

import com.lansadex.content.ContentException;

/**
 * Invalid containers generate this exception.  A container is one of the
 * following: folder, definition, template.  It has a location in the directory
 * and may have sub-containers.
 *
 */
public class    DataInvalidContainerException
    extends     DataInvalidItemException
{
    /**
     * Constructor.
     *
     * @param   debugMessage    Debugging message.  While the user will never
     *                          see this, it is included to help the developer
     *                          determine the error's cause.
     * @param   itemName        Name of the invalid container.
     */
    public  DataInvalidContainerException   (final String debugMessage, final String itemName)
    {
        // The generic container tag, with the container name as its one parameter.
        super(debugMessage, "DataInvalidContainer", ContentException.createParams(itemName));
    }

    /**
     * Constructor.
     *
     * @param   strDebugMessage Debugging message.  While the user will never
     *                          see this, it is included to help the developer
     *                          determine the error's cause.
     * @param   strTag          Reason tag.
     * @param   strParams       Replacement parameters.
     */
    public  DataInvalidContainerException   (final String   strDebugMessage,
                                             final String       strTag,
                                             final String[]   strParams)
    {
        // Subclasses such as the missing-container and folder errors pass their own tags through
        // here.
        super(strDebugMessage, strTag, strParams);
    }

}
