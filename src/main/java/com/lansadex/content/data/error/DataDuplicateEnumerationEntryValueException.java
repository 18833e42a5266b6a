/*
 * Duplicate enumeration entry identified by its value.
 */
package com.lansadex.content.data.error;

import com.lansadex.content.ContentException;

public class DataDuplicateEnumerationEntryValueException extends DataDuplicateEnumerationEntryException
{
    public DataDuplicateEnumerationEntryValueException(String value)
    {
        // The value is the single message parameter for "DataDuplicateEnumerationEntryValue".
        super("DataDuplicateEnumerationEntryValue", ContentException.createParams(value));
    }
}
