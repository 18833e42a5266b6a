/*
 * Version event for publishing an item to a directory; its description is read from a string
 * resource, falling back to the text stored with the event row when that lookup throws.
 */
package com.lansadex.content.data.impl;

import com.lansadex.content.StringResource;
import com.lansadex.content.data.VersionEvent;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.rdbms.DbAccountUser;
import com.lansadex.content.rdbms.DbDirectoryItem;
import com.lansadex.content.rdbms.DbVersionEvent;
import com.lansadex.content.rdbms.RdbmsApi;

public class RdbiPublishedToDirectoryEvent extends RdbiVersionEvent
{
    public RdbiPublishedToDirectoryEvent(RdbiVersion version, DbVersionEvent dbEvent)
    {
        super(version, dbEvent);
    }

    public String getDescription()
    {
        try
        {
            // Uses the one-argument lookup, unlike insert, which passes
            // RdbiVersionEvent.getLocale(); any exception falls back to the stored text.
            return StringResource.get("VersionEventPublishToDirectoryDescription");
        }
        catch(Exception e)
        {
            return dbEvent.description;
        }
    }

    public static void insert(RdbmsApi db, DbDirectoryItem dbItem, DbAccountUser dbUser) throws DataException
    {
        // The description is resolved in the event locale when inserted and stored with the
        // PUBLISH_TO_DIRECTORY type.
        String description = StringResource.get("VersionEventPublishToDirectoryDescription", RdbiVersionEvent.getLocale());
        // event key of a published-to-directory event
        RdbiVersionEvent.insert(db, VersionEvent.Types.PUBLISH_TO_DIRECTORY, description, dbItem, dbUser);
    }
}
