/*
 * Represents WebDAV write locks as sessions kept in one static session manager shared by every
 * lock. A lock's token is its session id, its timeout is the session timeout, and its owner and
 * flags sit in the session's value map under the LOCK_ keys. Locking a target also adds the item's
 * unique string to the session's lookup keys, which is how a lock is later found by item id as
 * well as by token. Most operations end by calling release on the session.
 */
package com.lansadex.content.service.webdav;

import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.util.session.ContentSession;
import com.lansadex.content.util.session.ReplicatedSessionManager;
import com.lansadex.content.util.session.SessionManager;
import com.lansadex.webdav.server.IWebDavLock;

import java.util.Map;

public class WebDavLock implements IWebDavLock
{

    /**
     * Timeout given to the session whenever the caller asks for an infinite lock or passes a
     * timeout of zero or less.
     */
    private static final long MAX_TIMEOUT = 3600000L;
    
    /**
     * Keys into the session's value map; the getters cast what they read back to String and
     * Boolean, so the stored types must stay those.
     */
    protected static final String LOCK_OWNER = "lock-owner";
    protected static final String LOCK_TIMEOUT = "lock-timeout";
    protected static final String LOCK_IS_EXCLUSIVE = "lock-is-exclusive";
    protected static final String LOCK_IS_INFINITE_DEPTH = "lock-is-infinite-depth";
    protected static final String LOCK_IS_INFINITE_LENGTH = "lock-is-infinite-length";

    /**
     * Static, so every lock instance and both lookup methods go through the same manager.
     */
    private final static SessionManager sessions = new ReplicatedSessionManager(WebDavLock.class.getName());

	private ContentSession session = null;
	
	/**
	 * Wraps a session already found by token or by item id, and releases it straight away.
	 */
	private WebDavLock(ContentSession session) 
	{
		this.session = session;
        session.release();
	}
	
	private WebDavLock(boolean isExclusive, 
			 			boolean isInfiniteLength,
			 			long timeout,
			 			boolean isInfiniteDepth,
			 			String owner,
			 			ContentItem lockTarget) throws DataException
	{
		// The new session's id becomes the token that getToken returns and getWebDavLockByToken
		// looks up.
		this.session = sessions.newSession();
        try {
            
    		// For example, timeout 0 or -1, or isInfiniteLength true, stores MAX_TIMEOUT; a
    		// timeout of 5000 is stored as it is.
    		if (isInfiniteLength || (timeout<=0)) {
    		    session.setTimeout(MAX_TIMEOUT);
    		} else {
    		    session.setTimeout(timeout);
    		}
    		
    	
    		initialize(isExclusive, false, isInfiniteDepth, owner);
    		// Without a target no lookup key is added, so getWebDavLockByContentItemId can never
    		// find this lock.
    		if (lockTarget != null) {
    		    session.getLookupKeys().add(lockTarget.getUniqueId().uniqueString());
    		}
        } finally {
            // In a finally block so the session is released even when a DataException escapes.
            session.release();
        }
        
	}
	
	protected static WebDavLock lock(boolean isExclusive, 
		 			  boolean isInfiniteLength,
		 			  long timeout,
		 			  boolean isInfiniteDepth,
		 			  String owner,
		 			  ContentItem lockTarget) throws DataException {
		return new WebDavLock( isExclusive, 
			 			isInfiniteLength,
			 			timeout,
			 			isInfiniteDepth,
			 			owner,
			 			lockTarget);
	}
	
	/**
	 * Returns null when the manager has no session for the token.
	 */
	protected static WebDavLock getWebDavLockByToken( String token ) {
		ContentSession session = sessions.getSession( token );
		if ( session != null ) {
			return new WebDavLock( session );
		}
		else {
			return null;
		}
	}
	
	/**
	 * Matches against the lookup keys added at lock time; returns null if no session holds the
	 * key.
	 */
	protected static WebDavLock getWebDavLockByContentItemId (String itemId) {
	    ContentSession session = sessions.findSession(itemId);
	    if (session != null) {
	        return new WebDavLock(session);
	    }
	    return null;
	}
	
	private void initialize(boolean isExclusive, 
		                     boolean isInfiniteLength,
		                     boolean isInfiniteDepth,
		                     String owner) {
		
				
		// Flags are boxed as Boolean because isExclusive and the other getters unbox them with
		// booleanValue.
		Map values = session.getValues();
		values.put(LOCK_OWNER , owner);
		values.put(LOCK_IS_EXCLUSIVE, new Boolean(isExclusive));
		values.put(LOCK_IS_INFINITE_DEPTH, new Boolean(isInfiniteDepth));
		values.put(LOCK_IS_INFINITE_LENGTH, new Boolean(isInfiniteLength));

		session.release();
	}
		
	public void refresh(boolean isInfiniteLength,
						long timeout) {
		
		// Same timeout rule as at lock time: infinite or non-positive gives MAX_TIMEOUT, anything
		// else is used as given.
		if (isInfiniteLength || (timeout<=0)) {
		    session.setTimeout(MAX_TIMEOUT);
		} else {
		    session.setTimeout(timeout);
		}
		
        session.release();
	}
	
	public String getToken() {
		return session.getId();
	}
	
	public String getOwner()
	{
		return (String)session.getValues().get(LOCK_OWNER);
	}

	public long getTimeout() 
	{
		return session.getTimeout();
	}

	public boolean isExclusive() 
	{
		return ((Boolean)session.getValues().get(LOCK_IS_EXCLUSIVE)).booleanValue();
	}

	public boolean isInfiniteDepth() 
	{
		return ((Boolean)session.getValues().get(LOCK_IS_INFINITE_DEPTH)).booleanValue();
	}
	
	public boolean isInfiniteLength() 
	{
		return ((Boolean)session.getValues().get(LOCK_IS_INFINITE_LENGTH)).booleanValue();
	}

	public boolean isWriteLock() 
	{
		return true;
	}

	/**
	 * Ends the backing session instead of only releasing it.
	 */
	public void unlock() 
	{
		session.end();
	}
}
