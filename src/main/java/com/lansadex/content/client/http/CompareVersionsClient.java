/*
 * Serves a page that compares two versions of one content item. The factory reads the item id and
 * two version numbers from the request, builds the client and attaches a UI helper, which
 * updatePage needs later. updatePage merges the properties of both versions into one list of UI
 * items keyed by property unique id, so each item carries a property's value from both versions.
 */
package com.lansadex.content.client.http;

import com.lansadex.content.ContentException;
import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.ContentSystem;
import com.lansadex.content.DoesNotExistException;
import com.lansadex.content.StringResource;
import com.lansadex.content.app.Application;
import com.lansadex.content.app.Session;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.ContentType;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.StructuredType;
import com.lansadex.content.data.Version;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.security.error.ContentSecurityException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CompareVersionsClient extends PortalClient {

	private ContentItem item;
	private Version version1;
	private Version version2;

	private CompareVersionsClient(Session session, ContentItem item, String verNum1, String verNum2)
		throws DataException, DoesNotExistException, ContentSecurityException
	{
		super(new Application(session));

		this.item = item;
		Site site = session.getSite();
		Version version = item.getVersion();
		// Both versions come from the item's version history, with the site parsing the version
		// strings taken from the request.
		this.version1 = version.getVersion(site.makeVersionNumber(verNum1));
		this.version2 = version.getVersion(site.makeVersionNumber(verNum2));
	}


	private CIEditorUiHelper uiHelper;

	public static CompareVersionsPage getCompareVersionsPage(HttpServletRequest request, HttpServletResponse response) {
		return (CompareVersionsPage)(PortalClient.getHttpPage(factory, request, response));
	}

	/**
	 * Adds no state of its own; it returns false whenever the base update does.
	 */
	protected boolean updateState(HttpServletRequest request, HttpServletResponse response) {
		if (!super.updateState(request, response)) {
			return false;
		}

		return true;
	}

	protected boolean executeActions(HttpServletRequest request, HttpServletResponse response) {
		return super.executeActions(request, response);
	}


	private void addVersionToLists(Version ver, HashMap vpMap, List vpList, int version_num)
		throws DataException
	{
		ContentItem ci = (ContentItem)(ver.getContent());
		ContentType ct = (ContentType)(ci.getType());
		List pl = ct.getPropertyList();

		Iterator i = pl.iterator();
		int cnt = 0;
		while (i.hasNext()) {
			StructuredType.Property prop = (StructuredType.Property)(i.next());
			String version_prop_id = (prop.getUniqueId()).uniqueString();

            // The first version creates each UI item; the second finds it by id and fills slot 1.
            CIEditorUiHelper.VersionPropertyUiItem vp = (CIEditorUiHelper.VersionPropertyUiItem)vpMap.get(version_prop_id);
			// Values are read by position, so they pair with properties in the property list's
			// order.
			Object propValues = ci.getPropertyValue(cnt);
			if (vp == null) {
				vp = uiHelper.getVersionPropertyUiItem(version_prop_id);
				vpMap.put(version_prop_id, vp);
				// Example: version 0 lists A and B, and version 1 lists A and C; C is new at
				// position 1, giving A, C, B.
				vpList.add(cnt, vp);
			}
			vp.setPropertyValue(prop, propValues, version_num);
			cnt++;
		}
	}

		
	private List getVersionPropertiesList(Version ver1, Version ver2)
		throws DataException
	{
		HashMap vpMap = new HashMap();
		ArrayList vpList = new ArrayList();
		// Order matters: version 0 seeds the list, and version 1 only adds the properties it
		// lacks.
		addVersionToLists(ver1, vpMap, vpList, 0);
		addVersionToLists(ver2, vpMap, vpList, 1);
		return vpList;
	}



	protected boolean updatePage() {
		CompareVersionsPage page = new CompareVersionsPage(this);
		if (!super.updatePage(page)) {
			return false;
		}

		try {
			// Refreshes the helper's locale from the current context on every update.
			uiHelper.locale = StringResource.getContextLocale();

			page.name = item.getName();
			page.revision1Num = version1.getVersionNumber().toString();
			page.revision2Num = version2.getVersionNumber().toString();
			page.versionPropertiesList = getVersionPropertiesList(version1, version2);
		} catch (DataException e) {
			e.printStackTrace(ContentSystem.debug);
			throw new ContentRuntimeException("com.lansadex.content.client.http.CompareVersionsClient.updatePage()"
														+ ": Unexpected exception: "
														+ e);
		}

		// The page is stored only after every field is filled.
		this.page = page;
		return true;
	}





	protected static class CompareVersionsClientFactory
			extends PortalClient.PortalClientFactory
	{
		public HttpPage createHttpPage(String message) {
			return new CompareVersionsPage(message);
		}


		/**
		 * Parameters ciid, ver1 and ver2 are used as given; uiHelper is set after construction
		 * because the constructor does not take it.
		 */
		public HttpClient createHttpClient(HttpServletRequest request, HttpServletResponse response)
			throws ContentException, DataException, DoesNotExistException, ContentSecurityException
		{
			Session session = getSession(request, response);
			Site site = session.getSite();

			String ciid = request.getParameter("ciid");
			String ver1 = request.getParameter("ver1");
			String ver2 = request.getParameter("ver2");

			ContentItem item = (ContentItem)(site.getUniqueObject(site.makeUniqueId(ciid)));
			CompareVersionsClient client = new CompareVersionsClient(session, item, ver1, ver2);
			client.uiHelper = new CIEditorUiHelper(request, response, true, request.getLocale());
			return client;
		}
	}


	/**
	 * One shared factory serves every page request for this client type.
	 */
	private static final CompareVersionsClientFactory factory = new CompareVersionsClientFactory();
}
