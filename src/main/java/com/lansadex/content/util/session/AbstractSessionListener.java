/*
 * A listener whose callbacks all do nothing and whose two boolean callbacks, sessionReleasing and
 * sessionEnding, return false, so a subclass overrides only the events it handles.
 */
package com.lansadex.content.util.session;

public class AbstractSessionListener implements SessionListener
{
    private static final long serialVersionUID = -3037758005928461930L;

    public void sessionUpdated(ContentSession session) throws Throwable {}

    public void sessionAcquired(ContentSession session) throws Throwable {}

    public boolean sessionReleasing(ContentSession session, boolean aborted) throws Throwable {return false;}

    public void sessionReleased(ContentSession session) throws Throwable {}

    public boolean sessionEnding(ContentSession session, boolean expired, boolean aborted) throws Throwable {return false;}

    public void sessionEnded(ContentSession session) throws Throwable {}

    public void sessionReplicated(ContentSession session, boolean updated) throws Throwable {}

}
