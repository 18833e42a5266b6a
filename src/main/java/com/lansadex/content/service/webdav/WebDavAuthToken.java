/*
 * Links a WebDAV auth token to a content session id by keeping a separate token session. The
 * constructor creates a session from a store named after this class, puts the session id in it and
 * sets its timeout. That session's id is the token. getSessionIdFromAuthToken finds the session by
 * token, reads the stored id and then ends the session.
 */
package com.lansadex.content.service.webdav;

import com.lansadex.content.util.session.ContentSession;
import com.lansadex.content.util.session.ProxiedSessionManager;
import com.lansadex.content.util.session.SessionManager;

public class WebDavAuthToken
{
    /**
     * Key under which the wrapped session id is stored in the token session's values.
     */
    protected static final String SESSION_ID = "session-id";

    /**
     * Token store named after this class; the Class object is looked up by name on first use and
     * cached in the static field at the end of the file.
     */
    private static final SessionManager sessions =
        new ProxiedSessionManager((WebDavAuthToken.class$com$lansadex$content$service$webdav$WebDavAuthToken == null ? (class$com$lansadex$content$service$webdav$WebDavAuthToken = class$("com.lansadex.content.service.webdav.WebDavAuthToken")) : WebDavAuthToken.class$com$lansadex$content$service$webdav$WebDavAuthToken).getName());

    private ContentSession session = null;

    public WebDavAuthToken(String sessionId)
    {
        session = sessions.newSession();
        try
        {
            session.getValues().put(SESSION_ID, sessionId);
            session.setTimeout(300000L);
        }
        finally
        {
            // In a finally block, so the new session is released even if storing the id or setting
            // the timeout fails.
            session.release();
        }
    }

    public String getAuthTokenId()
    {
        return session.getId();
    }

    public static String getSessionIdFromAuthToken(String authToken)
    {
        String sessionId = null;
        // If no session matches the token, the method returns null.
        ContentSession session = sessions.getSession(authToken);
        if (session != null)
        {
            sessionId = (String) session.getValues().get(SESSION_ID);
            session.end();
        }
        return sessionId;
    }

    static Class class$(String className)
    {
        try
        {
        	return Class.forName(className);
        }
        catch (ClassNotFoundException cnfe)
        {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

    static Class class$com$lansadex$content$service$webdav$WebDavAuthToken;

}
