package com.lansadex.content.data.error;

import com.lansadex.content.data.Editable;

/**
 * Editing archived version error
 *
 */
public class    DataEditArchivedVersionException
        extends DataEditException
{
    /**
     * Constructor.
     *
     * @param   item     Item which could not be edited.
     */
    public      DataEditArchivedVersionException    (final Editable        item)
    {
        // The item argument is never used here: no debug message and no parameters are passed, so
        // the message cannot name the item.
        super(null, "DataEditArchivedVersion", null);
    }
}
