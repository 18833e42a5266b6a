/*
 * Base for operations bound to PortalPersistence.SOURCE, optionally using a caller-supplied
 * RdbmsBase (null otherwise).
 */
package com.lansadex.content.rdbms.impl;

public abstract class PortalOperation extends RdbmsOperation
{
	protected PortalOperation()
	{
		super(null, PortalPersistence.SOURCE);
	}
	
	protected PortalOperation(RdbmsBase db)
	{
		super(db, PortalPersistence.SOURCE);
	}
}
