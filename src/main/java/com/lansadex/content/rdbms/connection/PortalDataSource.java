/*
 * Binds an RdbmsDataSource to the portal database by returning RdbmsContext.portal() from
 * getContext, the same way the content data source does.
 */
package com.lansadex.content.rdbms.connection;

import com.lansadex.content.data.error.DataException;
import com.lansadex.content.rdbms.impl.RdbmsContext;

public class PortalDataSource extends RdbmsDataSource
{
	public RdbmsContext getContext() throws DataException
	{
		return RdbmsContext.portal();
	}
}
