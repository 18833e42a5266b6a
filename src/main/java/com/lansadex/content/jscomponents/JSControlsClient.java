package com.lansadex.content.jscomponents;

import com.lansadex.content.data.error.DataException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * An interface for communicating with a JS Component Client.
 */
public interface JSControlsClient 
{
	/**
	 * Execute the specified XML actions.  Used by the client to send responses to user requests.
	 * 
	 * @param request the HttpServletRequest
	 * @param response the HttpServletResponse
	 * @param xmlActions the XML actions to process
	 * @return the response to be sent back to the client
	 */
	public String executeXMLActions(HttpServletRequest request, HttpServletResponse response, String xmlActions) throws DataException;
}
