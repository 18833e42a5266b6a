package com.lansadex.content.data.error;

/**
 * Unspecified detailed exception that is thrown when the edit of an object
 * cannot be completed.
 */
public class    DataEditException
    extends     DataException
{
    /**
     * Constructor.
     *
     * @param reason        Debugging message.  This may be null.
     * @param strLabelTag   Unique label/tag for the reason.
     * @param strParams     Replacement parameters for the reason.  This may be null.
     */
    public  DataEditException   (final String         reason,
                                 final String       strLabelTag,
                                 final String[]       strParams)
    {
        // This is the only constructor, so every edit exception must supply a resource tag; the
        // reason and the parameters may be null.
        super(reason, strLabelTag, strParams);
    }
}
