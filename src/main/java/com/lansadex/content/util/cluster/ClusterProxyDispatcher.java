package com.lansadex.content.util.cluster;

import com.lansadex.content.util.io.Serialization;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jgroups.Address;
import org.jgroups.JChannel;
import org.jgroups.MembershipListener;
import org.jgroups.Message;
import org.jgroups.View;
import org.jgroups.blocks.MessageDispatcher;
import org.jgroups.blocks.RequestHandler;

/**
 * The one channel all proxy managers of this member share. With the cluster disabled it is a
 * ClusterStandaloneDispatcher, and this member is the only one, STANDALONE.
 */
public class ClusterProxyDispatcher implements RequestHandler, MembershipListener {
    private static final Log log = LogFactory.getLog(ClusterProxyDispatcher.class);
    private static final ClusterProxyDispatcher instance = new ClusterProxyDispatcher();

    /**
     * Managers by id, guarded by their own lock because handle reads them on the channel's thread;
     * a second manager with the same id replaces the first.
     */
    private final Map managers = new HashMap();
    private final Object viewMonitor = new Object();
    private JChannel channel = null;
    /**
     * Volatile so handle and isCoordinator, which take no lock, see what start and stop write.
     */
    private volatile MessageDispatcher dispatcher = null;
    private volatile ClusterMember localMember = null;
    private volatile List members = Collections.EMPTY_LIST;
    /**
     * Guarded by this object's lock through dispatched.
     */
    private int failures = 0;

    private ClusterProxyDispatcher() {
    }

    public static ClusterProxyDispatcher getInstance() {
        return instance;
    }

    void register(ClusterProxyManager manager) {
        synchronized (managers) {
            managers.put(manager.getId(), manager);
        }
    }

    /**
     * Waits up to Cluster.Proxy.MembershipTimeout for the first view of the cluster. Views arrive
     * on the channel's own thread, so they take viewMonitor rather than this object's lock.
     */
    public synchronized void start() {
        // A second start while running does nothing.
        if (dispatcher != null)
            return;
        if (!ClusterConfig.isEnabled()) {
            // No channel is made, so channel stays null and dispatched never counts failures.
            dispatcher = new ClusterStandaloneDispatcher(this);
            localMember = ClusterMember.STANDALONE;
            members = Collections.singletonList(ClusterMember.STANDALONE);
            return;
        }
        try {
            channel = new JChannel(ClusterConfig.getProxyProperties());
            // Made before connect so requests and views are taken as soon as the channel joins.
            dispatcher = new MessageDispatcher(channel, null, this, this);
            channel.connect(ClusterProxyDispatcher.class.getName());
            // The local address exists only once connected.
            localMember = new ClusterMember(channel.getLocalAddress());
            // A deadline, so spurious wake-ups wait only for what is left of the timeout.
            long end = System.currentTimeMillis() + ClusterConfig.getProxyMembershipTimeout();
            synchronized (viewMonitor) {
                for (long delay = end - System.currentTimeMillis(); delay > 0 && members.size() == 0; delay = end - System.currentTimeMillis())
                    viewMonitor.wait(delay);
            }
            // Start goes on without a view; isCoordinator stays false until one arrives.
            if (members.size() == 0)
                log.warn("Timed out waiting for the cluster membership");
        } catch (Exception x) {
            // Undoes a partial start so a later start begins afresh.
            stop();
            throw new ClusterProxyException("Unable to start the cluster proxy dispatcher", x);
        }
    }

    /**
     * Errors while closing are only logged and the fields are cleared either way, so start can run
     * again.
     */
    private synchronized void stop() {
        try {
            if (dispatcher != null)
                dispatcher.stop();
            if (channel != null)
                channel.close();
        } catch (Throwable t) {
            log.warn("Failure stopping the cluster proxy dispatcher", t);
        }
        channel = null;
        dispatcher = null;
        localMember = null;
        members = Collections.EMPTY_LIST;
    }

    /**
     * Null while stopped.
     */
    public MessageDispatcher getDispatcher() {
        return dispatcher;
    }

    public boolean isCoordinator() {
        List members = this.members;
        // The first member of a view is the coordinator; while stopped the list is empty and this
        // is false.
        return members.size() > 0 && members.get(0).equals(localMember);
    }

    List getMembers() {
        return members;
    }

    ClusterMember getLocalMember() {
        return localMember;
    }

    /**
     * Counts the calls in a row that got no result; at Cluster.Proxy.FailureLimit the channel is
     * reconnected.
     */
    synchronized void dispatched(boolean gotResults) {
        // A result, or having no channel, resets the count.
        if (gotResults || channel == null) {
            failures = 0;
            return;
        }
        // Example: with a limit of 3 the third empty call in a row reconnects.
        if (++failures < ClusterConfig.getProxyFailureLimit())
            return;
        log.warn("No results from " + failures + " proxy calls in a row; reconnecting");
        failures = 0;
        // Runs under this lock like stop and start; a failed start throws ClusterProxyException to
        // the caller of dispatched.
        stop();
        start();
    }

    /**
     * Runs on the channel's thread for each request; answers with a serialized ClusterProxyResult,
     * or null when none can be made.
     */
    public Object handle(Message message) {
        ClusterProxyMessage proxyMessage;
        try {
            proxyMessage = (ClusterProxyMessage)Serialization.deserialize(message.getBuffer());
        } catch (Exception x) {
            log.error("Unable to deserialize a proxy message from " + message.getSrc(), x);
            return null;
        }
        ClusterMember caller = proxyMessage.caller;
        // Read once so a concurrent stop cannot change it between the checks.
        ClusterMember local = getLocalMember();
        ClusterProxyManager manager;
        ClusterProxyServer server;
        ClusterProxyResult result;
        // Checked in order: stopped, not addressed, unknown manager, unknown server; each answers
        // with its own status.
        if (local == null) {
            result = new ClusterProxyResult(caller, null, ClusterProxyResult.DISPATCHER_CLOSED);
        } else if (proxyMessage.addressees == null || !proxyMessage.addressees.contains(local)) {
            result = new ClusterProxyResult(caller, local, ClusterProxyResult.WRONG_ADDRESS);
        } else if ((manager = getManager(proxyMessage.managerId)) == null) {
            result = new ClusterProxyResult(caller, local, ClusterProxyResult.MANAGER_NOT_FOUND);
        } else if ((server = manager.getServer(proxyMessage.interfaceClass)) == null) {
            result = new ClusterProxyResult(caller, local, ClusterProxyResult.SERVER_NOT_FOUND);
        } else {
            try {
                result = server.invoke(caller, local, proxyMessage);
            } catch (Throwable t) {
                // Any failure of the call, errors included, goes back to the caller rather than
                // out of the handler.
                result = new ClusterProxyResult(caller, local, null, ClusterProxyException.getException(t));
            }
        }
        try {
            return Serialization.serialize(result);
        } catch (IOException x) {
            log.error("Unable to serialize the proxy result " + result, x);
            return null;
        }
    }

    private ClusterProxyManager getManager(String id) {
        synchronized (managers) {
            return (ClusterProxyManager)managers.get(id);
        }
    }

    public void viewAccepted(View view) {
        synchronized (viewMonitor) {
            // Replaced whole and read-only, so readers holding the old list keep a stable view.
            members = Collections.unmodifiableList(ClusterMember.newMemberList(view.getMembers()));
            // Wakes a start waiting for the first view.
            viewMonitor.notifyAll();
        }
    }

    /**
     * Membership is taken from views only.
     */
    public void suspect(Address suspected) {
    }

    public void block() {
    }
}
