/*
 * Sends each line assembled by OutputStreamLogger to a commons-logging Log at info level, skipping
 * writes while info is off.
 */
package com.lansadex.content.util.io;

import org.apache.commons.logging.Log;

public class OutputStreamInfoLogger extends OutputStreamLogger
{
	private final Log log;

	public OutputStreamInfoLogger(Log log)
	{
		if (log == null) 
			throw new NullPointerException();
		this.log = log;
	}
	
	protected boolean enabled()
	{
		return log.isInfoEnabled();
	}

	protected void log(String message)
	{
		log.info(message);
	}
	
}
