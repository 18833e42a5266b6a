/*
 * Records and describes a deleted workflow in the same way as completion: insert stores the
 * deletion message localized with the system locale, and getDescription reloads that message at
 * read time, returning the stored text only if the lookup throws.
 */
package com.lansadex.content.data.impl;

import com.lansadex.content.StringResource;
import com.lansadex.content.data.VersionEvent;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.rdbms.DbAccountUser;
import com.lansadex.content.rdbms.DbDirectoryItem;
import com.lansadex.content.rdbms.DbVersionEvent;
import com.lansadex.content.rdbms.RdbmsApi;

public class RdbiWorkflowDeletedEvent extends RdbiVersionEvent
{
	public RdbiWorkflowDeletedEvent(RdbiVersion version, DbVersionEvent dbEvent)
	{
		super(version, dbEvent);
	}

	/**
	 * Returns the localized deletion description, or the raw stored
	 * description if it cannot be loaded.
	 */
	public String getDescription()
	{
		try {
			return StringResource.get("VersionEventWorkflowDeletedDescription");
		}
		catch(Exception e) {
			return dbEvent.description;
		}
	}

	public static void insert(RdbmsApi rdbmsApi, DbDirectoryItem dbItem, DbAccountUser dbAccountUser) throws DataException
	{
		// The description carries no values, so readers never parse it.
		String desc = StringResource.get("VersionEventWorkflowDeletedDescription", getLocale());
		insert(rdbmsApi, VersionEvent.Types.WORKFLOW_DELETED, desc, dbItem, dbAccountUser);
	}
}
