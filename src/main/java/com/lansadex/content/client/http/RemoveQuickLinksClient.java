/*
 * Lets a portlet user remove entries from a quick-link list stored as a comma-separated UUID
 * string in the portlet setting PCSQuickLinkUUIDs. The factory reads that setting, resolves each
 * UUID through the site and fills three parallel lists of UUIDs, names and type labels on the
 * client, which updatePage copies to the page. The remove action rebuilds the setting from
 * numbered form fields, keeps only the links not flagged for deletion, then marks the client saved
 * and closing.
 */
package com.lansadex.content.client.http;

import com.lansadex.content.ContentException;
import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.ContentSystem;
import com.lansadex.content.DoesNotExistException;
import com.lansadex.content.StringResource;
import com.lansadex.content.app.Application;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.ContentType;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Nameable;
import com.lansadex.content.data.SelectionList;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.Template;
import com.lansadex.content.data.UniversallyUnique;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.security.error.ContentSecurityException;
import com.lansadex.remote.portlet.IPortletContext;
import com.lansadex.remote.portlet.IPortletRequest;
import com.lansadex.remote.portlet.IPortletResponse;
import com.lansadex.remote.portlet.PortletContextFactory;
import com.lansadex.remote.portlet.SettingType;

import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RemoveQuickLinksClient extends PortalClient {
	private static final RemoveQuickLinksClientFactory factory = new RemoveQuickLinksClientFactory();

	/**
	 * Parallel lists: index i in each describes the same quick link, because the factory adds to
	 * all three together.
	 */
	private ArrayList itemNames = new ArrayList();
	private ArrayList itemUUIDs = new ArrayList();
	private ArrayList itemTypes = new ArrayList();
	private boolean saved = false;
	/**
	 * Set by both the remove and the close action and passed to the page together with saved.
	 */
	private boolean closeNow = false;

	private RemoveQuickLinksClient(Application app) throws ContentSecurityException, DataException {
		super(app);
	}

	public static RemoveQuickLinksPage getRemoveQuickLinksPage(HttpServletRequest request, HttpServletResponse response) {
		return (RemoveQuickLinksPage)PortalClient.getHttpPage(factory, request, response);
	}

	protected boolean updateState(HttpServletRequest request, HttpServletResponse response) {
		if (!super.updateState(request, response)) {
			return false;
		}
		return true;
	}

	public static final int ACTION_REMOVE_QUICKLINKS = 100;
	public static final int ACTION_CLOSE = 101;

	protected boolean executeActions(HttpServletRequest request, HttpServletResponse response) {
		try {
			int actionId = HttpClient.getActionId(request);
			switch (actionId) {
				case ACTION_REMOVE_QUICKLINKS:

					// Scans quicklink0, quicklink1 and so on. A non-empty UUID whose
					// quicklink_deleteN flag is off is appended with a comma, and an empty one is
					// skipped; quicklink0=a, then quicklink1=b with quicklink_delete1 set, then no
					// quicklink2, gives "a,".
					String pref = "";
					String uuid = "";
					int count = 0;
					try {
						while (true) {
							boolean ignore = HttpClient.getBooleanParameter(request, "quicklink_delete" + count);
							uuid = HttpClient.getParameter(request, "quicklink" + count);
							if (uuid == null || "".equals(uuid)) {

							} else if (!ignore)
								pref += uuid + ",";
							count++;
							// The null test comes after count++, so the first missing field ends
							// the scan; a ContentRuntimeException from either lookup also ends it
							// and keeps what was gathered.
							if (uuid == null)
								break;
						}
					} catch (ContentRuntimeException cre) {

					}

					// drop the trailing comma
					if (pref.length() > 1)
						pref = pref.substring(0, pref.length() - 1);
					// The trailing comma is gone by here, so "a," is stored as "a", and with
					// nothing kept the setting is written as an empty string.
					IPortletContext portletContext = PortletContextFactory.createPortletContext(request, response);
					IPortletResponse portletResponse = portletContext.getResponse();
					portletResponse.setSettingValue(SettingType.Portlet, "PCSQuickLinkUUIDs", pref);

					saved = true;
					this.closeNow = true;
					close();

					return true;
				case ACTION_CLOSE:
					this.closeNow = true;
					close();

					return true;
				default:
					return super.executeActions(request, response);

			}
		} catch (Exception e) {
			// Errors are printed rather than shown to the user, and the method still returns true.
			e.printStackTrace(ContentSystem.err);
		}
		return true;
	}

	protected boolean updatePage() {
		// Built from the message alone each time, then the lists and flags are copied in; if the
		// parent fails, this.page keeps its previous value.
		RemoveQuickLinksPage page = new RemoveQuickLinksPage(message);

		if (!super.updatePage(page)) {

			return false;
		}
		page.quickLinkNames = itemNames;
		page.quickLinkUUIDs = itemUUIDs;
		page.quickLinkTypes = itemTypes;
		page.saved = saved;
		page.closeNow = closeNow;

		this.page = page;

		return true;
	}

	protected static class RemoveQuickLinksClientFactory extends PortalClientFactory {
		public HttpPage createHttpPage(String message) {

			return new RemoveQuickLinksPage(message);
		}

		public HttpClient createHttpClient(HttpServletRequest request, HttpServletResponse response) throws ContentException, DataException, DoesNotExistException,
				ContentSecurityException {
			Application application = new Application(getSession(request, response));
			RemoveQuickLinksClient client = new RemoveQuickLinksClient(application);

			IPortletContext portletContext = PortletContextFactory.createPortletContext(request, response);
			IPortletRequest portletRequest = portletContext.getRequest();
			String uuids = portletRequest.getSettingValue(SettingType.Portlet, "PCSQuickLinkUUIDs");
			Site site = application.getSite();
			// A missing setting leaves the lists empty, and StringTokenizer skips empty pieces, so
			// "a,,b" yields a and b.
			if (uuids != null) {
				StringTokenizer tokenizer = new StringTokenizer(uuids, ",");
				while (tokenizer.hasMoreTokens()) {
					String uuid = tokenizer.nextToken();
					UniversallyUnique uu = null;
					try {
						// A lookup that throws is treated like one that finds nothing, and the
						// UUID is dropped.
						uu = site.getUniqueObject(uuid);
					} catch (ContentException ce) {
					}
					String name = null;
					String type = null;

					if (uu != null) {

						if (uu instanceof Nameable)
							name = ((Nameable)uu).getName();
						// The first type that matches, in the order tested, gives the label; an
						// object of none of these types gets no label.
						if (uu instanceof ContentItem)
							type = StringResource.get("ContentItem");
						else if (uu instanceof SelectionList)
							type = StringResource.get("SelectionList");
						else if (uu instanceof Folder)
							type = StringResource.get("Folder");
						else if (uu instanceof ContentType)
							type = StringResource.get("ContentType");
						else if (uu instanceof Template)
							type = StringResource.get("Template");

						// A UUID is listed only when it resolved and has both a name and a type
						// label; otherwise it is left out of all three lists.
						if (name == null || uuid == null || type == null) {

						} else {
							client.itemUUIDs.add(uuid);
							client.itemNames.add(name);
							client.itemTypes.add(type);
						}
					}
				}
			}
			return client;
		}

		public boolean forceRefresh() {
			return true;
		}
	}
}
