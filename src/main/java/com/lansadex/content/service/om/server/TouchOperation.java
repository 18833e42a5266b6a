/*
 * Operation whose execute does nothing, so running it performs only the begin and end steps.
 */
package com.lansadex.content.service.om.server;

import com.lansadex.content.service.om.client.MigrationSession;

public class TouchOperation extends Operation
{
	public TouchOperation(MigrationSession session)
	{
		super(session);
	}
	
	protected Object execute()
	throws Exception
	{
		return null;
	}
}
