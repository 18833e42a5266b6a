/*
 * Shares session state across cluster members. The constructor registers a local Server as this
 * manager's ClusteredSessionServer endpoint and builds a synchronous client aimed at remote
 * members; its proxy, servers, carries the get, find and updated calls to them. Lookups skip the
 * cluster when fewer than two members are known; otherwise they merge the replies by keeping the
 * highest version. The Server side answers remote lookups from the local session map, records the
 * caller as a member of the session, and applies pushed states through update. Sessions handled
 * here are cast to ClusteredSession, so subclasses' newInstance must create that type.
 */
package com.lansadex.content.util.session;

import com.lansadex.content.util.cluster.ClusterMember;
import com.lansadex.content.util.cluster.ClusterProxyClient;
import com.lansadex.content.util.cluster.ClusterProxyManager;
import com.lansadex.content.util.cluster.ClusterProxyResult;
import com.lansadex.content.util.cluster.ClusterProxyResultNotFoundException;
import com.lansadex.content.util.cluster.ClusterProxyServer;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

abstract class ClusteredSessionManager extends AbstractSessionManager {
    private static final Log log = LogFactory.getLog(loadClass(ClusteredSessionManager.class.getName()));

    final ClusterProxyManager proxyManager;
    final ClusterProxyServer proxyServer;
    final ClusterProxyClient proxyClient;
    final ClusteredSessionServer servers;

    /**
     * Cached result of loadClass for the server interface, filled lazily by the first constructor
     * call and shared by all instances.
     */
    static Class serverClass;

    ClusteredSessionManager(String id) {
        this(new ClusterProxyManager(id));
    }

    ClusteredSessionManager(ClusterProxyManager proxyManager) {
        this.proxyManager = proxyManager;
        // The same interface class is used to register the local Server and to build the client,
        // so calls from other members' clients land in this manager's Server.
        this.proxyServer = proxyManager.registerServer(serverClass == null ? (serverClass = loadClass(ClusteredSessionServer.class.getName())) : serverClass, new Server());
        this.proxyClient = proxyManager.newClient(serverClass == null ? (serverClass = loadClass(ClusteredSessionServer.class.getName())) : serverClass);
        // Each proxied call is followed at once by a read of getResults, which relies on the
        // client being synchronous.
        proxyClient.getOptions().setSynchronous(true, true);
        // Only remote members are addressed, so this manager's own Server is not asked for the
        // sessions it already holds.
        proxyClient.getOptions().getAddressees().add(ClusterMember.REMOTE);
        servers = (ClusteredSessionServer)proxyClient.getInstance();
    }

    public ClusterProxyManager getProxyManager() {
        return proxyManager;
    }

    SessionState getState(String id) {
        // With fewer than two members there is nobody else to ask, so null is returned without a
        // cluster call; findState keeps the same rule.
        if (proxyManager.getMembers().size() < 2) return null;
        try {
            // The return value is ignored; every member's reply is collected by the client and
            // merged in getStateResult.
            servers.get(id);
            return getStateResult();
        } catch (ClusterProxyResultNotFoundException e) {
            return null;
        }
    }

    SessionState findState(Object key) {
        if (proxyManager.getMembers().size() < 2) return null;
        try {
            servers.find(key);
            return getStateResult();
        } catch (ClusterProxyResultNotFoundException e) {
            return null;
        }
    }

    /**
     * Keeps the reply with the highest version and skips null values from members without the
     * session; replies with versions 3, null and 5 give the state at 5. On a tie the first reply
     * wins, and the result is null if there were no non-null replies.
     */
    SessionState getStateResult() {
        ClusteredSessionState state = null;
        for (Iterator i = proxyClient.getResults().iterator(); i.hasNext();) {
            ClusterProxyResult result = (ClusterProxyResult)i.next();
            ClusteredSessionState next = (ClusteredSessionState)result.getValue();
            if (next == null) continue;
            if (state == null) state = next;
            else if (next.version > state.version) state = next;
        }
        return state;
    }

    /**
     * Pushes a session's state to its addressees after a local change, except while the session is
     * acquired or its addressees contain NONE. The state is read under the session monitor but
     * sent outside it, so the remote round trip does not hold the lock. Any failure is logged and
     * swallowed, so callers never see a broadcast error.
     */
    void updated(AbstractSession s) {
        try {
            ClusteredSession session = (ClusteredSession)s;
            ClusteredSessionState state;
            synchronized (session.monitor) {
                if (log.isDebugEnabled()) log.debug("updated: " + s);
                if (session.acquired > 0) return;
                if (session.proxyClient.getOptions().getAddressees().contains(ClusterMember.NONE)) {
                    if (log.isDebugEnabled()) log.debug("updated: no addressees");
                    return;
                }
                if (log.isDebugEnabled()) log.debug("updated: broadcasting state");
                state = (ClusteredSessionState)session.getState();
            }
            session.servers.updated(state);
        } catch (Throwable t) {
            log.error("Update broadcast exception", t);
        }
    }

    /**
     * Turns a missing class into NoClassDefFoundError, an unchecked Error, so static initializers
     * and constructors need no checked exception handling.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    class Server implements ClusteredSessionServer {
        public ClusteredSessionState get(String id) {
            // expire runs before the lookup and outside the manager lock.
            expire();
            synchronized (ClusteredSessionManager.this) {
                ClusteredSession session = (ClusteredSession)sessions.get(id);
                if (session == null) return null;
                synchronized (session.monitor) {
                    ClusterMember caller = proxyServer.getCaller();
                    if (!session.members.contains(caller)) {
                        // The member list is replaced by an extended copy rather than changed in
                        // place, so code still holding the previous list never sees it change.
                        session.members = new ArrayList(session.members);
                        session.members.add(caller);
                        session.updateAddressees();
                    }
                    return (ClusteredSessionState)session.getState();
                }
            }
        }

        /**
         * Resolves the key to a session id under the manager lock, then delegates to get so the
         * caller is recorded as a member here too.
         */
        public ClusteredSessionState find(Object key) {
            String id;
            synchronized (ClusteredSessionManager.this) {
                id = (String)lookupMap.get(key);
            }
            return id == null ? null : get(id);
        }

        public void updated(ClusteredSessionState state) {
            update(state);
        }
    }
}
