/*
 * Base for operations bound to ContentPersistence.SOURCE, optionally using a caller-supplied
 * RdbmsBase (null otherwise).
 */
package com.lansadex.content.rdbms.impl;

public abstract class ContentOperation extends RdbmsOperation
{
	protected ContentOperation()
	{
		super(null, ContentPersistence.SOURCE);
	}
	
	protected ContentOperation(RdbmsBase db)
	{
		super(db, ContentPersistence.SOURCE);
	}
}
