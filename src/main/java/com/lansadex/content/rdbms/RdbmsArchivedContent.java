package com.lansadex.content.rdbms;

import com.lansadex.content.data.error.DataException;

public interface RdbmsArchivedContent
    extends RdbmsContent
{
    /**
     * Selects one archived version of an item, not only the latest.
     */
    public Object select(int id, int version)
        throws DataException;
    
    /**
     * Returns whether the request was archived.
     */
    public boolean archive(DbArchiveRequest request)
        throws DataException;

    /**
     * Deletes an archived item version.
     *
     * @param id id of item to delete
     * @param version version of item to delete
     *
     * @throws DataException if a database error occurs
     *
     */
    public void delete(int id, int version)
        throws DataException;
}
