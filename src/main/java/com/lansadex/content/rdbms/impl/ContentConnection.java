/*
 * Connection whose source is the shared ContentPersistence singleton, looked up when initialize
 * runs.
 */
package com.lansadex.content.rdbms.impl;

import com.lansadex.content.util.sql.ManagedConnection;

public class ContentConnection extends ManagedConnection
{
	protected void initialize() throws Exception
	{
		source = ContentPersistence.getInstance();
	}
}
