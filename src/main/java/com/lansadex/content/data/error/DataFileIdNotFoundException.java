package com.lansadex.content.data.error;

/**
 * File not found exception (by ID).
 */
public class    DataFileIdNotFoundException
    extends     DataItemIdNotFoundException
{
    /**
     * Constructor.
     *
     * @param   id  File ID not found.
     */
    public  DataFileIdNotFoundException (final int      id)
    {
        // The file-specific tag replaces the generic one; the ID is still the single message
        // parameter.
        super(id, "DataFileIdNotFound");
    }
}
