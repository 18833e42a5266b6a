/*
 * Manages sessions served by the member listed first in each session. Interface implementations
 * are registered with the cluster proxy manager, and getInterface hands out a proxy whose calls
 * are addressed to that first member.
 */
package com.lansadex.content.util.session;

import com.lansadex.content.util.cluster.ClusterProxyClient;
import com.lansadex.content.util.cluster.ClusterProxyManager;

public class ProxiedSessionManager extends ClusteredSessionManager {

    public ProxiedSessionManager(String id) {
        super(id);
    }

    public ProxiedSessionManager(ClusterProxyManager proxyManager) {
        super(proxyManager);
    }

    AbstractSession newInstance(String id) {
        return new ProxiedSession(this, id);
    }

    public void registerInterface(Class interfaceClass, Object implementation) {
        proxyManager.registerServer(interfaceClass, implementation);
    }

    Object getInterface(AbstractSession session, Class interfaceClass) {
        ProxiedSession proxied = (ProxiedSession)session;
        ClusterProxyClient client = (ClusterProxyClient)proxied.clients.get(interfaceClass);
        // Double-checked creation: the unlocked read of the concurrent map is cheap, and the
        // recheck under the map's lock stops two threads from each building a client for the same
        // interface.
        if (client == null) {
            synchronized (proxied.clients) {
                client = (ClusterProxyClient)proxied.clients.get(interfaceClass);
                if (client == null) {
                    client = proxyManager.newClient(interfaceClass);
                    // Calls go only to members.get(0), the same member ProxiedSession.isOrigin
                    // compares with the local member.
                    client.getOptions().getAddressees().add(proxied.members.get(0));
                    proxied.clients.put(interfaceClass, client);
                }
            }
        }
        return client.getInstance();
    }
}
