package com.lansadex.content.util.cluster;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * How a proxy client calls: its timeout, its addressees (members, or the markers NONE, REMOTE,
 * ROUNDROBIN and COORDINATOR; empty means all members) and whether it waits for the first
 * result, for all results or for none.
 */
public class ClusterProxyOptions {
    private final long timeout;
    private final Set addressees;
    /**
     * The default waits for the first result. synchronousAll is only ever true while synchronous
     * is, and setSynchronous keeps that.
     */
    private boolean synchronous = true;
    private boolean synchronousAll = false;

    ClusterProxyOptions() {
        timeout = ClusterConfig.getProxyDefaultClientTimeout();
        addressees = Collections.synchronizedSet(new HashSet());
    }

    public ClusterProxyOptions(ClusterProxyOptions options) {
        // Locks the source so its two flags are read together. The addressees set locks itself in
        // toArray, so the copy is a consistent snapshot.
        synchronized (options) {
            timeout = options.timeout;
            // A separate set, so later changes to either copy's addressees do not reach the other.
            addressees = Collections.synchronizedSet(new HashSet(Arrays.asList(options.addressees.toArray())));
            synchronous = options.synchronous;
            synchronousAll = options.synchronousAll;
        }
    }

    public long getTimeout() {
        return timeout;
    }

    /**
     * The live set: changes to it change the addressees of later calls.
     */
    public Set getAddressees() {
        return addressees;
    }

    public synchronized boolean isSynchronous() {
        return synchronous;
    }

    public synchronized boolean isSynchronousAll() {
        return synchronousAll;
    }

    /**
     * all: wait for the results of every addressee rather than for the first one; it has effect
     * only with sync.
     */
    public synchronized void setSynchronous(boolean sync, boolean all) {
        synchronous = sync;
        // all is dropped when sync is false: (false, true) gives false, false.
        synchronousAll = sync && all;
    }
}
