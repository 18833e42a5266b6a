package com.lansadex.content.app;

import com.lansadex.content.data.DataAccess;
import com.lansadex.content.data.DataAccessApi;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.error.DataException;

/**
 * Represents the model layer of an application.
 * An application:
 *  1. Requires a signed on Session
 *  2. Provides all data access functions defined in DataAccessApi
 *  3. Is associated with a site
 * @see Session
 * @see DataAccess
 * @see DataAccessApi
 * @see Site
 */
public class Application {
	protected final Session session;
	protected DataAccessApi dataAccess;
	protected Site site;
	
	/**
	 * The order matters: getApi needs the session's user account, and the site is then looked up
	 * by name through that api. A DataException from either call stops construction.
	 */
	public Application(Session arg_session) throws DataException {
		session = arg_session;
		dataAccess = DataAccess.getApi(this, session.getUser().getAccount());
		site = dataAccess.getSite(session.getSite().getName());
	}
        
    protected boolean closed = false;
    
    /**
     * Both methods are synchronized so the closed flag is seen the same way across threads.
     */
    public synchronized void close() { closed = true; } 
    public synchronized boolean hasClosed() { return closed; }

	public Session getSession() {
		return session;
	}
	
	public DataAccessApi getDataAccessApi() {
		return dataAccess;
	}

	public Site getSite() {
		return site;
	}
    
        static final String PACKAGE = "com.lansadex.content.app";
	
}
