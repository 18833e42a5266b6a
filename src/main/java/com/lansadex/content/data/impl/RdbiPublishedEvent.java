/*
 * Version event for publishing an item, whose description comes from a string resource when it can
 * be found and otherwise from the description stored with the event row.
 */
package com.lansadex.content.data.impl;

import com.lansadex.content.StringResource;
import com.lansadex.content.data.VersionEvent;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.rdbms.DbAccountUser;
import com.lansadex.content.rdbms.DbDirectoryItem;
import com.lansadex.content.rdbms.DbVersionEvent;
import com.lansadex.content.rdbms.RdbmsApi;

public class RdbiPublishedEvent extends RdbiVersionEvent
{
    public RdbiPublishedEvent(RdbiVersion version, DbVersionEvent dbEvent)
    {
        super(version, dbEvent);
    }

    public String getDescription()
    {
        try
        {
            // Uses the one-argument lookup, unlike insert, which passes
            // RdbiVersionEvent.getLocale(); any exception falls back to the stored text.
            return StringResource.get("VersionEventPublishDescription");
        }
        catch(Exception e)
        {
            return dbEvent.description;
        }
    }

    public static void insert(RdbmsApi db, DbDirectoryItem dbItem, DbAccountUser dbUser) throws DataException
    {
        // The description is resolved in the event locale at insert time and stored with the
        // PUBLISH type.
        String description = StringResource.get("VersionEventPublishDescription", RdbiVersionEvent.getLocale());
        // event key of a published event
        RdbiVersionEvent.insert(db, VersionEvent.Types.PUBLISH, description, dbItem, dbUser);
    }
}
