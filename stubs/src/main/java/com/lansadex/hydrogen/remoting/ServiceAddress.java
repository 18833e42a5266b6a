// Stand-in for the workflow client library's service address (outside product, not available).
package com.lansadex.hydrogen.remoting;

public class ServiceAddress
{
    public enum Type { BURLAP }

    private final String scheme;
    private final String host;
    private final int port;
    private final String path;
    private final Type type;

    public ServiceAddress(String scheme, String host, int port, String path, Type type)
    {
        this.scheme = scheme;
        this.host = host;
        this.port = port;
        this.path = path;
        this.type = type;
    }
}
