package com.lansadex.content.service.webdav;

import com.lansadex.content.DoesNotExistException;
import com.lansadex.content.data.error.DataException;

/**
 * Actions on an open web edit session. Both methods may throw when the session no longer exists.
 */
public interface WebEdit {

	/**
	 * save
	 * Save changes back to Content Server.
	 * @throws DoesNotExistException
	 * @throws DataException
	 */
	public void save(String userId) throws DoesNotExistException, DataException;
	
	/**
	 * close
	 * Close a web edit session.
	 * @throws DoesNotExistException
	 * @throws DataException
	 */
	public void close(String userId) throws DoesNotExistException, DataException;

}
