package com.lansadex.content.rdbms;

import com.lansadex.content.data.error.DataException;

/**
 * Basic create, read, update and delete by content id; subtypes add versioned forms.
 */
public interface RdbmsContent
    extends RdbmsType
{
    // --------------
    // CRUD interface
    // --------------
    /**
     * Selects a Content object by content id.
     *
     * @throws DataException on database errors
     *
     */
    public Object select(int id)
        throws DataException;
    
    /**
     * Inserts a Content object.
     *
     * @param object the object to insert.
     *
     * @throws DataException on database errors
     *
     */
    public void insert(Object object)
        throws DataException;
    
    /**
     * Updates a Content object in the database.
     *
     * @param object the object to update
     *
     * @throws DataException on database errors
     *
     */
    public void update(Object object)
        throws DataException;
    
    /**
     * Deletes a Content object in the database.
     *
     * @param id the content id of the object to delete
     *
     * @throws DataException on database errors
     *
     */
    public void delete(int id)
        throws DataException;
}
