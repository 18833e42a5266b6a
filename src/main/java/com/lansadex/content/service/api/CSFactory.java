/*
 * Supplies, through static methods, a new in-process ICSService and the portal SOAP endpoint, and
 * writes debug text to a commons-logging Log.
 */
package com.lansadex.content.service.api;

import com.lansadex.content.service.api.server.CSServiceImpl;
import com.lansadex.content.service.webdav.WebDavUtil;
import com.lansadex.webdav.error.WebDavInternalException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CSFactory {
	 /**
	  * The logger's class is looked up by name through loadClass and cached in csFactoryClass.
	  * That field has no initializer, so the value stored here while the class is set up is kept.
	  */
	 private static final Log LOG =
		    LogFactory.getLog((CSFactory.csFactoryClass == null) ? (csFactoryClass =
		    		loadClass("com.lansadex.content.service.api.CSFactory")) :
		      CSFactory.csFactoryClass);
	 
  public static void debugLog( String mesg )
  {
  	LOG.debug( mesg );
  }

  protected CSFactory() {}

  /**
   * Each call builds a new CSServiceImpl; nothing is cached or shared between callers.
   */
  public static ICSService getService() {
    return new CSServiceImpl();
  }

	/**
	 * Returns the portal SOAP endpoint.
	 * 
	 * @throws CSException if the endpoint cannot be determined
	 */
	public static String getPortalSOAPEndpoint() throws CSException {
		try {
			String soapEndpoint = WebDavUtil.getPortalSOAPEndpoint();
			return soapEndpoint;
		} catch (WebDavInternalException de) {
			// The WebDAV failure is wrapped so callers see only the unchecked CSException, which
			// records the cause's class name and stack trace.
			throw new CSException(de);
		}
	}
	
	static Class csFactoryClass;

	static Class loadClass(String className) {
	    try {
	        return Class.forName(className);
	    } catch (ClassNotFoundException e) {
	        // A missing class surfaces as NoClassDefFoundError, an Error, rather than as a null
	        // result.
	        throw new NoClassDefFoundError(e.getMessage());
	    }
	}
}
