package com.lansadex.content.service.webdav;

import com.lansadex.webdav.server.IWebDavLogger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The WebDavLogger class acts as an adapter class and 
 * the implementation is using the Jakarta Commons Logging API.
 * For more information see http://jakarta.apache.org/commons/logging/
 *
 */
public class WebDavLogger implements IWebDavLogger {
	
	/**
	 * All instances share one Commons Logging log named after this class.
	 */
	private static Log log = LogFactory.getLog(WebDavLogger.class);
	/**
	 * Lazily created singleton; getInstance has no synchronization, so concurrent first calls may
	 * create more than one instance. That does no harm because every instance shares the same
	 * static log.
	 */
	private static WebDavLogger instance = null;
	
	private WebDavLogger() {}
	
	/**
	 * Returns the shared logger that WebDavServer passes to WebDavServerManager at startup.
	 */
	public static WebDavLogger getInstance() {
		if (null == instance) {
			instance = new WebDavLogger();
		}
		return instance;
	}
	
	/**
	 * Logs a debug message
	 * 
	 * @param message - message to log.
	 * @see org.apache.commons.logging.Log#debug( Object message )
	 */
	public void debug(String message) {
		// Each method passes straight through to the Commons Logging level of the same name. There
		// is no extra filtering, so the level checks below reflect the underlying log
		// configuration.
		log.debug(message);
	}

	/**
	 * Logs a debug message
	 * 
	 * @param message - message to log.
	 * @param throwable - exception to log.
	 * @see org.apache.commons.logging.Log#debug( Object message, Throwable throwable )
	 */
	public void debug(String message, Throwable throwable) {
		log.debug(message, throwable);
	}

	/**
	 * Logs an error message
	 * 
	 * @param message - message to log.
	 * @see org.apache.commons.logging.Log#error( Object message )
	 */
	public void error(String message) {
		log.error(message);
	}

	/**
	 * Logs an error message
	 * 
	 * @param message - message to log.
	 * @param throwable - exception to log.
	 * @see org.apache.commons.logging.Log#error( Object message, Throwable throwable )
	 */
	public void error(String message, Throwable throwable) {
		log.error(message, throwable);
	}

	/**
	 * Logs a fatal error message
	 * 
	 * @param message - message to log.
	 * @see org.apache.commons.logging.Log#fatal( Object message )
	 */
	public void fatal(String message) {
		log.fatal(message);
	}

	/**
	 * Logs a fatal error message
	 * 
	 * @param message - message to log.
	 * @param throwable - exception to log.
	 * @see org.apache.commons.logging.Log#fatal( Object message, Throwable throwable )
	 */
	public void fatal(String message, Throwable throwable) {
		log.fatal(message, throwable);
	}

	/**
	 * Logs an info message
	 * 
	 * @param message - message to log.
	 * @see org.apache.commons.logging.Log#info( Object message )
	 */
	public void info(String message) {
		log.info(message);
	}

	/**
	 * Logs an info message
	 * 
	 * @param message - message to log.
	 * @param throwable - exception to log.
	 * @see org.apache.commons.logging.Log#info( Object message, Throwable throwable )
	 */
	public void info(String message, Throwable throwable) {
		log.info(message, throwable);
	}

	/**
	 * Indicates if the debug logging level is enabled
	 * 
	 * @return boolean - true if enabled. 
	 * @see org.apache.commons.logging.Log#isDebugEnabled()
	 */
	public boolean isDebugEnabled() {
		// Callers can check this before building expensive debug messages.
		return log.isDebugEnabled();
	}

	/**
	 * Indicates if the info logging level is enabled
	 * 
	 * @return boolean - true if enabled. 
	 * @see org.apache.commons.logging.Log#isInfoEnabled()
	 */
	public boolean isInfoEnabled() {
		return log.isInfoEnabled();
	}

	/**
	 * Indicates if the warn logging level is enabled
	 * 
	 * @return boolean - true if enabled. 
	 * @see org.apache.commons.logging.Log#isWarnEnabled()
	 */
	public boolean isWarnEnabled() {
		return log.isWarnEnabled();
	}

	/**
	 * Logs a warning message
	 * 
	 * @param message - message to log.
	 * @see org.apache.commons.logging.Log#warn( Object message )
	 */
	public void warn(String message) {
		log.warn(message);
	}

	/**
	 * Logs a warning message
	 * 
	 * @param message - message to log.
	 * @param throwable - exception to log.
	 * @see org.apache.commons.logging.Log#warn( Object message, Throwable throwable )
	 */
	public void warn(String message, Throwable throwable) {
		log.warn(message, throwable);
	}
}
