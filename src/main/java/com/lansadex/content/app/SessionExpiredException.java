/*
 * Checked exception that Session.addListener throws when the underlying session has already ended.
 */
package com.lansadex.content.app;

import com.lansadex.content.ContentException;

public class SessionExpiredException extends ContentException
{

    public SessionExpiredException()
    {
    }

    public SessionExpiredException(String message)
    {
        super(message);
    }
}
