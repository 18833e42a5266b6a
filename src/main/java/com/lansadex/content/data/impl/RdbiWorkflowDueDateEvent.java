/*
 * Records and describes changes to a workflow due date. Insert stores the due date, tagged with
 * its formatting locale, inside the localized due-date-set message, and getDescription parses that
 * date back and formats it again for the reader. A null due date is stored as an empty tag and
 * read back as a removal.
 */
package com.lansadex.content.data.impl;

import com.lansadex.content.ContentSystem;
import com.lansadex.content.StringResource;
import com.lansadex.content.data.VersionEvent;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.rdbms.DbAccountUser;
import com.lansadex.content.rdbms.DbDirectoryItem;
import com.lansadex.content.rdbms.DbVersionEvent;
import com.lansadex.content.rdbms.RdbmsApi;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class RdbiWorkflowDueDateEvent extends RdbiVersionEvent
{
	public RdbiWorkflowDueDateEvent(RdbiVersion version, DbVersionEvent dbEvent)
	{
		super(version, dbEvent);
	}
	
	public String getDescription()
	{
		try {
			Date due = parseDate("due", dbEvent.description);
			// An empty due element means the due date was cleared, so the removal text is shown
			// instead.
			if(due == null)
				return StringResource.get("VersionEventDueDateRemovedDescription");
			else {
				Locale locale = ContentSystem.getLocale(); 
				DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale);
				String dueString = format.format(due);
				String[] args = { dueString };
				return StringResource.get("VersionEventDueDateSetDescription", args);
			}
		}
		catch(Exception e) {
			return dbEvent.description;
		}
	}
	
	public static void insert(RdbmsApi rdbmsApi, Date due, DbDirectoryItem dbItem, DbAccountUser dbAccountUser) throws DataException
	{
		String duestring = formatDate("due", due);
		String[] args = { duestring };
		// The set-date template is used even for a null date; only the empty tag marks a removal.
		String desc = StringResource.get("VersionEventDueDateSetDescription", args, getLocale());
		insert(rdbmsApi, VersionEvent.Types.DUEDATE, desc, dbItem, dbAccountUser);
	}
}
