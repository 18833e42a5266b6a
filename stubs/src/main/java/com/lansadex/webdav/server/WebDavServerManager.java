// Stand-in for the WebDAV server library's registry (outside product, not available): keeps the
// application's vendor and logger for WebDavServlet.
package com.lansadex.webdav.server;

public class WebDavServerManager
{
    private static IServerObjectVendor vendor;
    private static IWebDavLogger logger;

    public static synchronized void initialize(IServerObjectVendor vendor, IWebDavLogger logger)
    {
        WebDavServerManager.vendor = vendor;
        WebDavServerManager.logger = logger;
    }

    static synchronized IServerObjectVendor getVendor()
    {
        return vendor;
    }

    static synchronized IWebDavLogger getLogger()
    {
        return logger;
    }
}
