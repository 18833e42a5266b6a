package com.lansadex.content.service.webdav;

import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.DataAccess;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataNotFoundException;
import com.lansadex.content.util.session.AbstractSessionListener;
import com.lansadex.content.util.session.ContentSession;

import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WebEditSessionListener extends AbstractSessionListener implements Serializable  {

	private static final long serialVersionUID = -4890030115489967830L;

	private static final Log log = LogFactory.getLog(WebEditSessionListener.class);

	/**
	 * Also runs after end(), when close() has already deleted the temp item, which is why the
	 * not-found exception is ignored.
	 */
	public void sessionEnded(ContentSession session) {
		
		// The ended session is no longer found by its id (WebEdit.close), so its temp item is read
		// from its values.
		try {
			((ContentItem)DataAccess.getSite().getUniqueObject(new WebEditSession(session).getTempFileUUID())).delete();
		}
		catch (DataNotFoundException dnfe) {
			// expected if session is manually ended
		}
		catch (DataException de) {
			// Other data errors only log, so a failed delete never stops the session from ending.
			log.warn("Could not delete temp file", de);	
		}
		
	}

}
