package com.lansadex.content.service.webdav;

import com.lansadex.content.DoesNotExistException;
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
	 * not-found exceptions are ignored.
	 */
	public void sessionEnded(ContentSession session) {
		
		WebEdit webEdit = (WebEdit)session.getInterface(WebEdit.class);
		try {
			webEdit.close(session.getId());	
		}
		catch (DoesNotExistException dnee) {
			// expected if session is manually ended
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
