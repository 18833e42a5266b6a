/*
 * Records and describes a workflow assignment: insert wraps the stage name and account in tags,
 * embeds them in the localized assignment message and stores the result, and getDescription
 * extracts the tagged values again to rebuild the message in the reader's locale.
 */
package com.lansadex.content.data.impl;

import com.lansadex.content.StringResource;
import com.lansadex.content.data.VersionEvent;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.rdbms.DbAccountUser;
import com.lansadex.content.rdbms.DbDirectoryItem;
import com.lansadex.content.rdbms.DbVersionEvent;
import com.lansadex.content.rdbms.RdbmsApi;

public class RdbiWorkflowAssignedEvent extends RdbiVersionEvent
{
	public RdbiWorkflowAssignedEvent(RdbiVersion version, DbVersionEvent dbEvent)
	{
		super(version, dbEvent);
	}
	
	/**
	 * Builds the description from the stage and account stored in the event,
	 * falling back to the raw stored description on failure.
	 */
	public String getDescription()
	{
		try {
			String stage = parseString("stage", dbEvent.description);
			// An empty stage, including one stored from a null name, is shown with the localized
			// no-stage text; the account gets the same treatment below.
			if(stage.length() == 0)
				stage = StringResource.get("VersionEventWorkflowStageNone");
			
			String account = parseString("account", dbEvent.description);
			if(account.length() == 0)
				account = StringResource.get("VersionEventWorkflowAccountNone");
			
			String[] args = { stage, account };
			return StringResource.get("VersionEventWorkflowDescription", args);
		}
		catch(Exception e) {
			return dbEvent.description;
		}
	}

	public static void insert(RdbmsApi rdbmsApi, String stageName, String account, DbDirectoryItem dbItem, DbAccountUser dbAccountUser) throws DataException
	{
		stageName = formatString("stage", stageName);
		account = formatString("account", account);
		String[] args = { stageName, account };
		// The template receives the tagged values rather than the bare ones, so the stored text
		// keeps the tags that getDescription searches for.
		String desc = StringResource.get("VersionEventWorkflowDescription", args, getLocale());
		insert(rdbmsApi, VersionEvent.Types.WORKFLOW, desc, dbItem, dbAccountUser);
	}
}
