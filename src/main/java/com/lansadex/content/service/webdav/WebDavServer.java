/*
 * Starts the WebDAV layer: registers the vendor and logger with the server manager, then
 * initializes applications and utilities.
 */
package com.lansadex.content.service.webdav;

import com.lansadex.webdav.server.WebDavServerManager;

public class WebDavServer
{

	public WebDavServer()	{}
	
	public static void initialize() throws Exception {
		WebDavServerManager.initialize(WebDavServerObjectVendor.getInstance(), WebDavLogger.getInstance());
		WebDavApplications.initialize();
		WebDavUtil.initialize();
	}
}
