package com.lansadex.content.util.session;

/**
 * Adds nothing to AbstractSession; it exists so StandardSessionManager has a concrete type to
 * create.
 */
public class StandardSession extends AbstractSession {

    /** Instantiates a new instance of <code>StandardSession</code>.
     * @param sessionManager The session manager.
     * @param sessionId The session identifier.
     */
    StandardSession(StandardSessionManager sessionManager, String sessionId) {
        super(sessionManager, sessionId);
    }

}
