// Stand-in for the workflow client library's service locator (outside product, not available):
// what an application implements to tell the client where a service is.
package com.lansadex.hydrogen.remoting;

import java.net.InetAddress;

public interface ServiceLocator
{
    ServiceAddress[] findServices(String name);

    ServiceAddress[] findServices(InetAddress host, String name);
}
