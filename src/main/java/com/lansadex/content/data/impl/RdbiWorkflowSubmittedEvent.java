/*
 * Version event for an item submitted to workflow. It supplies a localized description, and a
 * static helper inserts such an event with type WORKFLOW_SUBMITTED.
 */
package com.lansadex.content.data.impl;

import com.lansadex.content.StringResource;
import com.lansadex.content.data.VersionEvent;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.rdbms.DbAccountUser;
import com.lansadex.content.rdbms.DbDirectoryItem;
import com.lansadex.content.rdbms.DbVersionEvent;
import com.lansadex.content.rdbms.RdbmsApi;

/**
 * RdbiEvent that represents an item submitted to workflow.
 *
 */
public class RdbiWorkflowSubmittedEvent extends RdbiVersionEvent
{
    
    public RdbiWorkflowSubmittedEvent(RdbiVersion version, DbVersionEvent dbEvent)
    {
        super(version, dbEvent);
    }

    
    public String getDescription() {
	    // The description is looked up in the string resources on every call. Any exception falls
	    // back to the description stored on the event row.
	    try {
		    return StringResource.get("VersionEventWorkflowSubmittedDescription");
	    } catch (Exception e) {
		    return dbEvent.description;
	    }
    }

    /**
     * The description is resolved for the locale from RdbiVersionEvent.getLocale before the
     * insert, so the stored text is fixed in that locale.
     */
    public static void insert(RdbmsApi db, DbDirectoryItem dbItem, DbAccountUser dbUser) throws DataException
    {
	    // this will get the description for the user's locale
	    String description = StringResource.get("VersionEventWorkflowSubmittedDescription", RdbiVersionEvent.getLocale());
	    // insert the event with this description
        RdbiVersionEvent.insert(db, VersionEvent.Types.WORKFLOW_SUBMITTED, description, dbItem, dbUser);
    }

}
