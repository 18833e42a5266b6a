package com.lansadex.content.data.error;

import com.lansadex.content.ContentException;

/**
 * Invalid collection property error
 */
public class DataInvalidCollectionPropertyException extends DataInvalidPropertyException
{
    /**
     * Constructor.
     *
     * @param   debugMessage        Debugging message.  While the user will never
     *                              see this, it is included to help the developer
     *                              determine the error's cause.
     * @param   propName            Name of the property causing the exception.
     * @param   propIndex           Index to the property (or -1).
     * @param   collIndex           Index to the invalid collection element (or -1).
     */
    public  DataInvalidCollectionPropertyException  (final String   debugMessage,
                                                     final String         propName,
                                                     final int           propIndex,
                                                     final int         collIndex)
    {
        // The message parameters are the property name, the property index and the collection
        // index in that order, so -1 appears literally when an index is unknown.
        this(   debugMessage,
                "DataInvalidCollectionProperty",
                ContentException.createParams(propName, Integer.toString(propIndex), Integer.toString(collIndex)),
                propIndex,
                collIndex);
    }

    /**
     * Constructor.
     *
     * @param   debugMessage        Debugging message.  While the user will never
     *                              see this, it is included to help the developer
     *                              determine the error's cause.
     * @param   strLabelTag         Unique label/tag for the reason.
     * @param   strParams           Replacement parameters for the reason.
     * @param   propIndex           Index to the property (or -1).
     * @param   collIndex           Index to the invalid collection element (or -1).
     */
    public  DataInvalidCollectionPropertyException  (final String   debugMessage,
                                                     final String   strLabelTag,
                                                     final String[] strParams,
                                                     final int      propIndex,
                                                     final int      collIndex)
    {
        // The property index is kept by the superclass and the collection index is kept here; both
        // may be -1.
        super(debugMessage, strLabelTag, strParams, propIndex);
        this.collectionIndex = collIndex;
    }

    /**
     * Gets the invalid collection property's index.
     *
     * @return  Index to the invalid collection property that caused the exception.
     */
    public int      getCollectionIndex ()
    {
        return collectionIndex;
    }

    /**
     * -1 means unknown. The constructors always overwrite this value.
     */
    private int     collectionIndex = -1;
}
