/*
 * Abstract base for duplicate enumeration entries. Subclasses pass a reason key and parameters,
 * and the debug message is always null.
 */
package com.lansadex.content.data.error;

abstract public class DataDuplicateEnumerationEntryException extends DataDuplicateException
{
    protected DataDuplicateEnumerationEntryException(String reason, String [] params)
    {
        super(null, reason, params);
    }
}
