/*
 * Shared base for importers and exporters. It keeps a data-access helper and an operation log
 * created per instance. It rejects format codes that differ from the one a caller supports. It
 * checks the current user's definitions permission on a folder. It sends each message both to
 * console or trace output and to the log.
 */
package com.lansadex.content.interchange.impl;

import com.lansadex.content.ContentException;
import com.lansadex.content.ContentSystem;
import com.lansadex.content.data.AccountUser;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.util.DataAccessHelper;
import com.lansadex.content.interchange.Interchange;
import com.lansadex.content.interchange.OperationLog;
import com.lansadex.content.interchange.error.InterchangeException;
import com.lansadex.content.security.Permission;

/**
 * Provides common functionality for the importer and exporter implementations.
 */
public class ImporterExporterBase
{
	//TODO: do we really need the helper? can we just use site/shard/datasource? 
	protected DataAccessHelper helper;
	/**
	 * The constructor always sets this, so the null checks in the log methods only matter if a
	 * subclass clears or replaces it.
	 */
	protected OperationLog log;

	public ImporterExporterBase( DataAccessHelper helper )
	{
		this.helper = helper;
		log = new OperationLog();
	}

	public void checkImportFormat( int inputFormat, int supportedFormat, String objectType ) throws InterchangeException
	{
		if( inputFormat != supportedFormat )
		{		
			// The exception carries a message key, plus the format's string form and the object
			// type as parameters.
			throw new InterchangeException( "ImporterExporterBase: Invalid data format " + inputFormat, 
					"InterchangeImportFormatNotSupported", 
					ContentException.createParams( Interchange.Format.toString(inputFormat), objectType ));
		}		
	}

	public void checkExportFormat( int outputFormat, int supportedFormat, String objectType) throws InterchangeException
	{
		if( outputFormat != supportedFormat )
		{		
			// Same check as for import, but with the export message key.
			throw new InterchangeException( "ImporterExporterBase: Invalid data format " + outputFormat, 
					"InterchangeExportFormatNotSupported", 
					ContentException.createParams( Interchange.Format.toString(outputFormat), objectType ));
		}		
	}

	protected void checkProducerPermission( Folder folder ) throws ContentException
	{
		AccountUser user = helper.getSite().getCurrentUser();
		// With no current user on the site, the permission check is skipped and no exception is
		// thrown.
		if( user != null )
		{
			user.checkPermission( folder, Permission.DEFINITIONS );
		}
	}

	public void logInfo(String message)
	{
		// Info messages go to the interchange trace, while warnings and errors print to the system
		// out or err streams.
		trace(message);

		if (log != null)
		{
			log.logInfo(message);
		}		
	}

	public void logWarning(String message)
	{
		// always write it out to standard out...
		ContentSystem.out.println(message);

		if (log != null)
		{
			log.logWarning(message);
		}
	}

	public void logError(String message)
	{
		// always write it out to standard error...
		ContentSystem.err.println(message);

		if (log != null)
		{
			log.logError(message);
		}
	}

	protected static void trace( String message )
	{
		Interchange.trace(message);
	}
}
