/*
 * Callbacks for session lifecycle events; the releasing and ending hooks take a cancel flag and
 * return a boolean, and the ending hook also learns whether the end comes from expiry.
 */
package com.lansadex.content.util.session;

public interface SessionListener {
    void sessionUpdated(ContentSession session) throws Throwable;
    void sessionAcquired(ContentSession session) throws Throwable;
    boolean sessionReleasing(ContentSession session, boolean cancel) throws Throwable;
    void sessionReleased(ContentSession session) throws Throwable;
    boolean sessionEnding(ContentSession session, boolean cancel, boolean expired) throws Throwable;
    void sessionEnded(ContentSession session) throws Throwable;
    void sessionReplicated(ContentSession session, boolean updated) throws Throwable;
}
