package com.lansadex.util.http;

import com.lansadex.util.logger.Logger;

/**
 * The log manager creates and returns <code>Logger</code> objects.
 *
 */
public class LogManager
{	
//	-------------------------------------------------------------------------
	/**
	 * Create and returns a new <code>Logger</code> object.
	 * 
	 * @return the new <code>Logger</code> object. 
	 */
	public static Logger getLogger()
	{
		// The logger has no file, so openLog and write throw UninitializedException until
		// setLogFile is called.
		return new HttpLogger();
	}
//	-------------------------------------------------------------------------
	/**
	 * Creates and returns a new <code>Logger</code> object with the 
	 * specified log file name as the name of the file to use.
	 * 
	 * @param fileName the name of the log file.
	 * 
	 * @return the new <code>Logger</code> object.
	 */
	public static Logger getLogger( String fileName )
	{
		// The file is not opened here; write opens it on demand or openLog opens it explicitly.
		return new HttpLogger(fileName);
	}
//	-------------------------------------------------------------------------
}
