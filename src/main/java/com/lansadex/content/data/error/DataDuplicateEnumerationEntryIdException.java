/*
 * Duplicate enumeration entry identified by its id.
 */
package com.lansadex.content.data.error;

import com.lansadex.content.ContentException;

public class DataDuplicateEnumerationEntryIdException extends DataDuplicateEnumerationEntryException
{
    public DataDuplicateEnumerationEntryIdException(int id)
    {
        // The id becomes a decimal string parameter, so 42 is passed as "42".
        super("DataDuplicateEnumerationEntryId", ContentException.createParams(Integer.toString(id)));
    }
}
