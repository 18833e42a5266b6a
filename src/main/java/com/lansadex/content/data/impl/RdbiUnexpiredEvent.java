package com.lansadex.content.data.impl;

import com.lansadex.content.StringResource;
import com.lansadex.content.data.VersionEvent;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.rdbms.DbAccountUser;
import com.lansadex.content.rdbms.DbDirectoryItem;
import com.lansadex.content.rdbms.DbVersionEvent;
import com.lansadex.content.rdbms.RdbmsApi;

/**
 * This class has the logic to create a {@link com.lansadex.content.data.Version Version}
 * event for each unexpiration of a {@link com.lansadex.content.data.Version Version}
 * or {@link com.lansadex.content.data.ContentItem ContentItem}.
 *
 */
public class RdbiUnexpiredEvent
    extends RdbiVersionEvent
{
    /** Creates a Version event for a {@link com.lansadex.content.data.Version Version}.
     *
     * @param version The Version whose event was modified.
     * @param dbEvent The RDBMS information for the creation its event.
     */
    public RdbiUnexpiredEvent(RdbiVersion version,
			      DbVersionEvent dbEvent)
    {
        super(version, dbEvent);
    }
    
    /** Creates a description for the event of unexpiring a
     * {@link com.lansadex.content.data.Version Version}.
     *
     * @return A detailed, human-readable description of the event.
     */
    public String getDescription()
    {
	try
	{
	    // Prefers the localized text; any lookup failure falls back to the description stored with
	    // the event.
	    return StringResource.get("VersionEventUnexpireDescription");
	}
	catch (Exception e)
	{
	    // fall back to the stored description
	}
	return dbEvent.description;
    }

    /** Inserts the information for a new Version event into the RDBMS.
     *
     * @param db The RDBMS access objects associated with this event.
     * @param dbItem The directory item of the Version or ContentItem
     * associated with this event.
     * @param dbUser The creator of this event.
     * @exception DataException If the event cannot be inserted.
     */
    public static void insert(RdbmsApi db,
		       DbDirectoryItem dbItem,
		       DbAccountUser dbUser)
	throws DataException
    {
	// The description is resolved in the event locale at insert time and stored with the record.
	String description = StringResource.get("VersionEventUnexpireDescription",
	    RdbiVersionEvent.getLocale());
	
	RdbiVersionEvent.insert(db, VersionEvent.Types.UNEXPIRE,
	    description, dbItem, dbUser);
    }
    
}
