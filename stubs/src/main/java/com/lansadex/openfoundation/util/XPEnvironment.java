// Stand-in for the platform helpers' environment access (outside product, not available): reads
// the process environment.
package com.lansadex.openfoundation.util;

public class XPEnvironment
{
    public static String GetEnvironmentVariable(String name)
    {
        return System.getenv(name);
    }
}
