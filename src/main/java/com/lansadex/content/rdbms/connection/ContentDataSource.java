/*
 * Binds an RdbmsDataSource to the content database by returning RdbmsContext.content() from
 * getContext.
 */
package com.lansadex.content.rdbms.connection;

import com.lansadex.content.data.error.DataException;
import com.lansadex.content.rdbms.impl.RdbmsContext;

public class ContentDataSource extends RdbmsDataSource
{
	public RdbmsContext getContext() throws DataException
	{
		return RdbmsContext.content();
	}
}
