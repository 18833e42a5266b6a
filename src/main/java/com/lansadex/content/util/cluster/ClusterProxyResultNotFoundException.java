package com.lansadex.content.util.cluster;

/**
 * Thrown when a proxy is expected to return a result but none arrived.
 */
public class ClusterProxyResultNotFoundException extends ClusterProxyException
{
    /**
     * The message is fixed and no cause is attached.
     */
    public ClusterProxyResultNotFoundException()
    {
        super("No results were received");
    }
}
