/*
 * Implements each MigrationService call by building a fresh Operation for its arguments and
 * running it; run() authenticates the session's user, executes the step, wraps any failure in
 * MigrationException, and its Object result is cast to the call's return type.
 */
package com.lansadex.content.service.om.server;

import com.lansadex.content.service.om.MigrationException;
import com.lansadex.content.service.om.client.MigrationService;
import com.lansadex.content.service.om.client.MigrationSession;

import java.util.List;

public class MigrationServer implements MigrationService
{
	public void touch(MigrationSession session)
	throws MigrationException 
	{
		// TouchOperation executes nothing, so this only authenticates the session user and traces
		// start and finish.
		new TouchOperation(session).run();
	}

	public List getSections(MigrationSession session)
	throws MigrationException 
	{
		return (List)new GetSectionsOperation(session).run();
	}

	public String exportItems(MigrationSession session, List items)
	throws MigrationException 
	{
		return (String)new ExportItemsOperation(session, items).run();
	}

	public List checkItems(MigrationSession session, String exportId)
	throws MigrationException 
	{
		return (List)new CheckItemsOperation(session, exportId).run();
	}

	public void importItems(MigrationSession session, String exportId, List exclusions, boolean overwrite)
	throws MigrationException 
	{
		new ImportItemsOperation(session, exportId, exclusions, overwrite).run();
	}
}
