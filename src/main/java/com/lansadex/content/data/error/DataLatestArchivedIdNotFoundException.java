package com.lansadex.content.data.error;

/**
 * Archived item ID not found.
 */
public class    DataLatestArchivedIdNotFoundException
    extends     DataItemIdNotFoundException
{
    /**
     * Constructor.
     *
     * @param   id  Archived Item's ID not found.
     */
    public  DataLatestArchivedIdNotFoundException   (final int      id)
    {
        // Reuses the ID-plus-tag path, so the archived ID is the single message parameter.
        super(id, "DataLatestArchivedIdNotFound");
    }
}
