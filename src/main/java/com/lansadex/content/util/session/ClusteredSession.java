/*
 * A session that records which cluster members hold it and talks to the copies on those members
 * through its own synchronous proxy for ClusteredSessionServer. The member list starts as the
 * local member alone and is replaced by setState. After construction and after each setState, the
 * proxy's addressees are rebuilt as the members minus the local one. getState copies the current
 * members into the outgoing state.
 */
package com.lansadex.content.util.session;

import com.lansadex.content.util.cluster.ClusterMember;
import com.lansadex.content.util.cluster.ClusterProxyClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

abstract class ClusteredSession extends AbstractSession
{
    private static final Log log =
        LogFactory.getLog( ClusteredSession.clusteredSessionClass == null
                         ? (clusteredSessionClass = loadClass("com.lansadex.content.util.session.ClusteredSession"))
                         : ClusteredSession.clusteredSessionClass);

    final ClusterProxyClient proxyClient;
    final ClusteredSessionServer servers;
    List members;

    ClusteredSession(ClusteredSessionManager sessionManager, String id)
    {
        super(sessionManager, id);

        proxyClient = sessionManager.proxyManager.newClient(
            clusteredSessionServerClass == null
                ? (clusteredSessionServerClass = loadClass("com.lansadex.content.util.session.ClusteredSessionServer"))
                : clusteredSessionServerClass);

        proxyClient.getOptions().setSynchronous(true, true);
        servers = (ClusteredSessionServer) proxyClient.getInstance();
        // A new session starts out held only by the local member, so it has no remote addressees
        // at first.
        members = Collections.singletonList(sessionManager.proxyManager
            .getLocalMember());

        updateAddressees();
    }

    SessionState newState()
    {
        return new ClusteredSessionState();
    }

    SessionState getState()
    {
        ClusteredSessionState result = (ClusteredSessionState) super.getState();
        result.members = members;
        return result;
    }

    void setState(SessionState state)
    {
        ClusteredSessionState clusteredSessionState =
            (ClusteredSessionState) state;

        super.setState(clusteredSessionState);
        members = clusteredSessionState.members;
        updateAddressees();
    }

    /**
     * Rebuilds the addressee set in place from members. For example, members {local, X} give {X},
     * while {local} alone gives {NONE}.
     */
    void updateAddressees()
    {
        Set addressees = proxyClient.getOptions().getAddressees();

        addressees.clear();
        addressees.addAll(members);
        addressees.remove(proxyClient.getManager().getLocalMember());

        // With no remote members, address nobody
        if (addressees.size() == 0)
            addressees.add(ClusterMember.NONE);

        if (log.isDebugEnabled())
            log.debug("updated session addressees: " +
                new ArrayList(addressees));
    }

    /**
     * Resolves a class by name, throwing NoClassDefFoundError if it is absent.
     */
    static Class loadClass(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    static Class clusteredSessionClass;
    static Class clusteredSessionServerClass;
}
