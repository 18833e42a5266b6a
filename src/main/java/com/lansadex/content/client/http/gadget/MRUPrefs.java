/*
 * Preferences client for the MRU gadget that edits only its page size. The factory seeds
 * pagingSize from the portlet's pagingSize setting, defaulting to ListGadget.PAGING_SIZE_DEFAULT.
 * updateState lets a request parameter replace it, and updatePage shows it on an MRUPrefsPage.
 * savePreferences writes it back under the same key ListGadget.loadPreferences reads.
 */
package com.lansadex.content.client.http.gadget;

import com.lansadex.content.ContentException;
import com.lansadex.content.DoesNotExistException;
import com.lansadex.content.app.Application;
import com.lansadex.content.app.Session;
import com.lansadex.content.client.http.HttpClient;
import com.lansadex.content.client.http.HttpPage;
import com.lansadex.content.client.http.PortalClient;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.security.error.ContentSecurityException;
import com.lansadex.remote.portlet.IPortletRequest;
import com.lansadex.remote.portlet.PortletContextFactory;
import com.lansadex.remote.portlet.SettingType;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MRUPrefs extends GadgetPrefsClient
{
protected int pagingSize = 0;
protected static final MRUPrefsFactory factory = new MRUPrefsFactory();

protected MRUPrefs(Application app)
{
	super(app);
}

public static MRUPrefsPage getMRUPrefsPage(HttpServletRequest request, HttpServletResponse response)
{
	return (MRUPrefsPage)PortalClient.getHttpPage(factory, request, response);
}


@Override
protected boolean savePreferences(HttpServletRequest request, HttpServletResponse response)
{
    // Stored as a string portlet setting; the method always reports success.
    portletContext.getResponse().setSettingValue(SettingType.Portlet, "pagingSize", String.valueOf(pagingSize));
	return true;
}

@Override
protected boolean updateState(HttpServletRequest request, HttpServletResponse response)
{
	boolean ok = super.updateState(request, response);
	// Without the parameter the value the factory loaded from settings stays.
	pagingSize = HttpClient.getIntParameter(request, "pagingSize", pagingSize);
	return ok;
}

@Override
protected boolean updatePage()
{
	// The page is kept only when the base update succeeds.
	MRUPrefsPage page = new MRUPrefsPage(this);
	if(!super.updatePage(page)) return false;
	page.pagingSize = pagingSize;
	this.page = page;
	return true;
}


protected static class MRUPrefsFactory extends GadgetPrefsClientFactory
{

/**
 * Builds the client around the request's session, then seeds pagingSize before the client is
 * handed back.
 */
public HttpClient createHttpClient(HttpServletRequest request, HttpServletResponse response) throws ContentException, DataException, DoesNotExistException, ContentSecurityException
{
	Session session = getSession(request, response);
	MRUPrefs client = new MRUPrefs(new Application(session));
	initialize(client, request, response, session);
	return client;
}

private void initialize(MRUPrefs client, HttpServletRequest request, HttpServletResponse response, Session session)
{
    // Reads settings through a new portlet context built from this request and response.
    IPortletRequest portletReq = PortletContextFactory.createPortletContext(request, response).getRequest();
	client.pagingSize = GadgetClient.getIntSetting(portletReq.getSettingCollection(SettingType.Portlet), "pagingSize", ListGadget.PAGING_SIZE_DEFAULT);
}

public HttpPage createHttpPage(String message)
{
	return new MRUPrefsPage(message);
}

}

}
