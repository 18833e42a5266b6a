package com.lansadex.content.rdbms.impl;

public class ContentPersistence extends RdbmsPersistence
{
	// This version allows us to defer instantiation until the first access
	public static RdbmsPersistence.Source SOURCE = new RdbmsPersistence.Source()
	{
		public RdbmsPersistence getPersistence() throws Exception
		{
			return getInstance();
		}
	};
	
	private static ContentPersistence instance = null;
	
	/**
	 * Gets the only instance of the <code>ContentPersistence</code> class.
	 */
	public synchronized static ContentPersistence getInstance(RdbmsContext context) throws Exception
	{
		if(instance == null)
		{
			instance = new ContentPersistence(context);

			// Start a broadcaster for the new instance
			RdbmsBroadcaster.start(instance);
		}

		return instance;
	}

	
	/**
	 * Gets the only instance of the <code>ContentPersistence</code> class.
	 * Must be initialized by RdbmsContext.content() before using this function.
	 */
	public static ContentPersistence getInstance() throws Exception
	{
		// Unsynchronized check; a null here falls through to RdbmsContext.content(), which must
		// call the synchronized overload.
		if(instance == null)
		{
			// Let RdbmsContext initialize it for us
			RdbmsContext.content();

			// If RdbmsContext.content() did not create the instance, fail rather than return null.
			if(instance == null)
				throw new IllegalStateException("ContentPersistence not initialized by RdbmsContext as expected");
		}
		return instance;
	}

	
	private ContentPersistence(RdbmsContext context) throws Exception
	{
		super(context);
	}
}
