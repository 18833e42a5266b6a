package com.lansadex.content.rdbms.impl;

public class PortalPersistence extends RdbmsPersistence
{
	// This version allows us to defer instantiation until the first access
	public static RdbmsPersistence.Source SOURCE = new RdbmsPersistence.Source()
	{
		public RdbmsPersistence getPersistence() throws Exception
		{
			return getInstance();
		}
	};
	
	private static PortalPersistence instance = null;
	
	/**
	 * Gets the only instance of the <code>PortalPersistence</code> class.
	 */
	public synchronized static PortalPersistence getInstance(RdbmsContext context) throws Exception
	{
		// Unlike the content singleton, no broadcaster is started here, and later contexts are
		// ignored.
		if(instance == null)
			instance = new PortalPersistence(context);
			
		return instance;
	}
	
	/**
	 * Gets the only instance of the <code>PortalPersistence</code> class.
	 * Must be initialized by RdbmsContext.portal() before using this function.
	 */
	public static PortalPersistence getInstance() throws Exception
	{
		// Unsynchronized check; RdbmsContext.portal() is expected to create the instance through
		// the synchronized overload.
		if(instance == null)
		{
			// Let RdbmsContext initialize it for us
			RdbmsContext.portal();
			
			if(instance == null)
				throw new IllegalStateException("PortalPersistence not initialized by RdbmsContext as expected");
		}
		return instance;
	}

	private PortalPersistence(RdbmsContext context) throws Exception
	{
		super(context);
	}
}
