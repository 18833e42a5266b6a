/*
 * Clustered session with no behavior beyond ClusteredSession, created by ReplicatedSessionManager.
 */
package com.lansadex.content.util.session;

public class ReplicatedSession extends ClusteredSession {
    ReplicatedSession(ReplicatedSessionManager manager, String id) {
        super(manager, id);
    }
}
