package com.lansadex.content.util.cluster;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A named domain of proxy invocations. Messages are routed to the manager of the same id on each
 * member, and there to the server registered for the interface called.
 */
public class ClusterProxyManager {
    private final String id;
    /**
     * One dispatcher is shared by all managers, and the constructor registers this one with it.
     */
    private final ClusterProxyDispatcher dispatcher = ClusterProxyDispatcher.getInstance();
    private final ClusterProxyOptions defaultOptions = new ClusterProxyOptions();
    /**
     * Keyed by interface Class. Registering the same interface again replaces the earlier server.
     * Guarded by locking the map itself.
     */
    private final Map servers = new HashMap();

    public ClusterProxyManager(String id) {
        this.id = id;
        // Registration comes before any server is added, so a message for this id can arrive while
        // servers is still empty; getServer then gives null.
        dispatcher.register(this);
    }

    public String getId() {
        return id;
    }

    public ClusterProxyServer registerServer(Class interfaceClass, Object implementation) {
        ClusterProxyServer server = new ClusterProxyServer(this, interfaceClass, implementation);
        synchronized (servers) {
            servers.put(interfaceClass, server);
        }
        return server;
    }

    /**
     * Null for an interface with no registered server.
     */
    ClusterProxyServer getServer(Class interfaceClass) {
        synchronized (servers) {
            return (ClusterProxyServer)servers.get(interfaceClass);
        }
    }

    public ClusterProxyClient newClient(Class interfaceClass) {
        return new ClusterProxyClient(this, interfaceClass);
    }

    /**
     * The members of the cluster, coordinator first; empty while the dispatcher is stopped.
     */
    public List getMembers() {
        return dispatcher.getMembers();
    }

    /**
     * Null while the dispatcher is stopped.
     */
    public ClusterMember getLocalMember() {
        return dispatcher.getLocalMember();
    }

    public ClusterProxyDispatcher getDispatcher() {
        return dispatcher;
    }

    /**
     * The options each new client starts from.
     */
    public ClusterProxyOptions getDefaultOptions() {
        return defaultOptions;
    }
}
