package com.lansadex.content.client.http;

import com.lansadex.content.client.Client;

import javax.servlet.http.HttpServletRequest;

/**
 ** Handles the request to close a client handle.
 */
public class CloseClient {
	/**
	 ** Returns <code>true</code> if a close action was requested
	 ** or closing the client failed, <code>false</code> otherwise.
	 */
	public static boolean doClose(HttpServletRequest request) {
		// Any failure, including an unknown or missing cid, reports true.
		try {
			String actionId = request.getParameter("aid");
			if (actionId != null) {
				String clientId = request.getParameter("cid");
				Client.get(clientId).close();
			}
			// True exactly when an aid parameter was present.
			return (actionId != null);
		} catch (Exception e) {
		}
		return true;
	}
}
