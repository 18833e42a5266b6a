/*
 * Clustered session manager whose newInstance creates ReplicatedSession objects; one constructor
 * creates a proxy manager for the given id, the other shares an existing one.
 */
package com.lansadex.content.util.session;

import com.lansadex.content.util.cluster.ClusterProxyManager;

public class ReplicatedSessionManager extends ClusteredSessionManager {

    public ReplicatedSessionManager(String id) {
        super(id);
    }

    public ReplicatedSessionManager(ClusterProxyManager proxyManager) {
        super(proxyManager);
    }

    AbstractSession newInstance(String id) {
        return new ReplicatedSession(this, id);
    }
}
