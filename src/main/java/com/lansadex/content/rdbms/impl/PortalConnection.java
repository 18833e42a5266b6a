/*
 * Connection whose source is the shared PortalPersistence singleton, looked up when initialize
 * runs.
 */
package com.lansadex.content.rdbms.impl;

import com.lansadex.content.util.sql.ManagedConnection;

public class PortalConnection extends ManagedConnection
{
	protected void initialize() throws Exception
	{
		source = PortalPersistence.getInstance();
	}
}
