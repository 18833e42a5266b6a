/*
 * Clustered session whose first member counts as its origin; clients caches one proxy client per
 * interface class, filled lazily by ProxiedSessionManager.getInterface.
 */
package com.lansadex.content.util.session;

import EDU.oswego.cs.dl.util.concurrent.ConcurrentReaderHashMap;

import java.util.Map;

public class ProxiedSession extends ClusteredSession {

    final Map clients = new ConcurrentReaderHashMap();

    ProxiedSession(ProxiedSessionManager manager, String id) {
        super(manager, id);
    }

    public boolean isOrigin() {
        ProxiedSessionManager manager = (ProxiedSessionManager)this.manager;
        return members.get(0).equals(manager.proxyManager.getLocalMember());
    }
}
