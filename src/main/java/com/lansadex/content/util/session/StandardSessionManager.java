package com.lansadex.content.util.session;

public class StandardSessionManager extends AbstractSessionManager {

    /** Creates a new instance of com.lansadex.content.util.session.AbstractSession
     * @param sessionId The session identifier.
     * @return The newly created AbstractSession object.
     */
    AbstractSession newInstance(String sessionId) {
        return new StandardSession(this, sessionId);
    }
}
