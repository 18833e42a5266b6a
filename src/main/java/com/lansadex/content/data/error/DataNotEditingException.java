package com.lansadex.content.data.error;

import com.lansadex.content.ContentException;

/**
 * When unspecified objects are not in edit mode.  See the subclasses for getters.
 */
public class    DataNotEditingException
    extends     DataNotLockedException
{
    /**
     * Constructor.
     *
     * @param itemName Object's name being edited.
     */
    public  DataNotEditingException (final String itemName)
    {
        // An empty name is normalized to null so that both cases give the same parameter.
        super(null, "DataNotEditing", ContentException.createParams((itemName == null) || (itemName.length() == 0) ? null : itemName));
    }

    /**
     * Constructor for when you have a real debug message
     * @param strDebugMessage real debug message
     * @param itemName Object's name being edited.
     */
    public  DataNotEditingException (final String strDebugMessage, final String itemName)
    {
        // The same empty-to-null normalization as the one-argument form.
        super(strDebugMessage, "DataNotEditing", ContentException.createParams((itemName == null) || (itemName.length() == 0) ? null : itemName));
    }


    /**
     * Constructor with an explicit reason tag.
     * @param strDebugMessage Debugging message
     * @param strLabelTag     Unique label/tag for the reason.
     * @param strParams       Replacement parameters for the reason.
     */
    public  DataNotEditingException (final String       strDebugMessage,
                                     final String           strLabelTag,
                                     final String[]           strParams)
    {
        super(strDebugMessage, strLabelTag, strParams);
    }
}
