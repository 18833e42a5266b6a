package com.lansadex.content.data.impl;

import com.lansadex.content.data.error.DataException;

/**
 * Supplies the directory object a version belongs to, either live or rebuilt from an archive.
 */
public interface RdbiVersionContent
{
    /**
     * Fetches the content for a version.
     */
    RdbiDirectoryObject getContent(RdbiVersion version) throws DataException;
    
    /**
     * Creates a content object from an archived version.
     */
    RdbiDirectoryObject createContent(RdbiArchivedVersion version) throws DataException;
}
