/*
 * Handles a preview request for one content item and gives its page a single redirect URL. The
 * factory reads the ciid parameter, opens an Application on the portal session, resolves the item
 * and constructs the client. The constructor asks the Publisher implementation for a preview URL
 * when the item's type is publishable. If the type is not publishable, or if that step fails, it
 * points to ciEditor.jsp with the session and item ids. updatePage then copies that URL into a
 * PreviewContentItemPage.
 */
package com.lansadex.content.client.http;

import com.lansadex.content.ContentException;
import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.ContentSystem;
import com.lansadex.content.ImplementationManager;
import com.lansadex.content.app.Application;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.util.DataAccessHelper;
import com.lansadex.content.publish.EmptyHeaderFooter;
import com.lansadex.content.publish.Publisher;
import com.lansadex.content.security.error.ContentSecurityException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PreviewContentItemClient extends PortalClient 
{

	private static final Log LOG = LogFactory.getLog(PreviewContentItemClient.class);
	
	private static final PreviewContentItemClientFactory factory = new PreviewContentItemClientFactory();
	
	String redirectURL = null;
					
	private PreviewContentItemClient(Application app, ContentItem contentItem) throws DataException
	{
		super(app);
		if (contentItem.getContentType().isPublishable()) 
		{
			Publisher publisher = null;
				// Lookup and preview failures are only logged; redirectURL stays null, and the
				// editor fallback below is used.
				try {
					publisher = (Publisher)ImplementationManager.getImplementationFor(Publisher.class);
				}catch(Exception e) {
					LOG.error("INTERNAL ERROR getPublisher() exception:", e);
				}
			if (publisher != null) {
				try {
					redirectURL = publisher.preview(contentItem,ContentSystem.out,new EmptyHeaderFooter(),null).toString();
				}catch(ContentException ce) {
					LOG.error("INTERNAL ERROR preview exception:", ce);
				}			
			}				
		}
		if (redirectURL == null) { 
		    	// With session id s1 and item unique string u9, the fallback is
		    	// ciEditor.jsp?sid=s1&ciid=u9.
		    	redirectURL = "ciEditor.jsp?sid=" + getSession().getId() + "&ciid=" + contentItem.getUniqueId().uniqueString();
		}	
	}

	public static PreviewContentItemPage getPreviewContentItemPage(
			HttpServletRequest request, HttpServletResponse response) 
	{
		return (PreviewContentItemPage) getHttpPage(factory, request, response);
	}
	
	protected boolean updatePage()
	{
		PreviewContentItemPage page = new PreviewContentItemPage(this);
		// If base page setup fails, false is returned and this.page is left unchanged.
		if (!super.updatePage(page))
		{ return false; }
		
		page.redirectURL = redirectURL;
		this.page = page;
		return true;
	}
	
	/**
	 * The static HttpClientFactory that is used to produce
	 * new PreviewContentItemClients per http request.
	 */
	protected static class PreviewContentItemClientFactory extends PortalClientFactory 
	{

		public HttpClient createHttpClient(
				HttpServletRequest request,
				HttpServletResponse response) throws DataException,
				ContentException, ContentSecurityException 
		{
		
			// A missing ciid is raised as an unchecked error before any session lookup or login.
			String ciid = request.getParameter("ciid");
			if (ciid == null) {
				throw new ContentRuntimeException("PreviewContentItemClient: Missing parameter (ciid)");
			}
			
			Application app = new Application(getSession(request, response));
			
			Site site = app.getSite();
			DataAccessHelper dah = new DataAccessHelper(site);
			ContentItem contentItem = (ContentItem)dah.getObjectByUIdOrUUID(ciid);
			PreviewContentItemClient client = new PreviewContentItemClient(app, contentItem);

			return client;
			
		}

		public HttpPage createHttpPage(String error) 
		{
			// Error pages keep redirectURL at its empty default.
			PreviewContentItemPage page = new PreviewContentItemPage(error);
			return page;
			
		}

	}

	
}
