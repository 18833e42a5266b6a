/*
 * Serves the preferences view of an announcement gadget for one content item. The factory first
 * looks up a folder under the site root, and an item inside it, both at the path translated from
 * the gadgetName parameter. If that fails, it uses the portlet's portletItemUUID admin setting,
 * then builds a client around the item found. updatePage fills an AnnouncementPrefsPage with the
 * item's id, name, last publish date and publisher, and version number. savePreferences stores
 * nothing.
 */
package com.lansadex.content.client.http.content_gadget;

import com.lansadex.content.ContentException;
import com.lansadex.content.ContentSystem;
import com.lansadex.content.DoesNotExistException;
import com.lansadex.content.Names;
import com.lansadex.content.app.Application;
import com.lansadex.content.app.Session;
import com.lansadex.content.client.http.HttpClient;
import com.lansadex.content.client.http.HttpPage;
import com.lansadex.content.client.http.PortalClient;
import com.lansadex.content.client.http.gadget.GadgetPrefsClient;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.security.error.ContentSecurityException;
import com.lansadex.remote.portlet.IPortletContext;
import com.lansadex.remote.portlet.IPortletRequest;
import com.lansadex.remote.portlet.PortletContextFactory;
import com.lansadex.remote.portlet.SettingType;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AnnouncementPrefs extends GadgetPrefsClient
{

	protected AnnouncementPrefs(Application _app, ContentItem _item)
	{
		super(_app);
		item = _item;
	}

	public static AnnouncementPrefsPage getAnnouncementPrefsPage(HttpServletRequest request, HttpServletResponse response)
	{
		return (AnnouncementPrefsPage)getHttpPage(factory, request, response);
	}

	/**
	 * Always succeeds without reading the request, so submitting the view changes no setting.
	 */
	protected boolean savePreferences(HttpServletRequest request, HttpServletResponse response)
	{
		return true;
	}

	protected boolean executeActions(HttpServletRequest request, HttpServletResponse response)
	{
		return super.executeActions(request, response);
	}

	/**
	 * If the parent fails to set up the page, this returns false and leaves the page as it was.
	 */
	protected boolean updatePage()
	{
		AnnouncementPrefsPage p = new AnnouncementPrefsPage(this);
		if(!super.updatePage(p))
			return false;
		try
		{
			p.itemId = item.getUniqueId().uniqueString();
			p.itemName = item.getName();
			Locale locale = (Locale)ContentSystem.getInstance().get("Locale");
			// Style 0 is DateFormat.FULL, so the date is shown in the locale's longest form.
			SimpleDateFormat fmt = (SimpleDateFormat)DateFormat.getDateInstance(0, locale);
			// An item never published has no date; one published by no user (the scheduler) no publisher.
			if(item.getPublishedDate() != null)
				p.lastPublished = fmt.format(item.getPublishedDate());
			if(item.getPublishedUser() != null)
				p.lastPublishedBy = item.getPublishedUser().getName();
			p.versionNumber = item.getVersion().getVersionNumber().toString();
		}
		catch(DataException ex)
		{
			// On a data error the page becomes a message-only page, and the method still reports
			// success.
			p = new AnnouncementPrefsPage(ex.getMessage());
		}
		page = p;
		return true;
	}

	ContentItem item;

	protected static final AnnouncementPrefsFactory factory = new AnnouncementPrefsFactory();

	protected static class AnnouncementPrefsFactory extends GadgetPrefsClientFactory
	{

		/**
		 * Returns a client only when both the item and its section are found; otherwise it throws.
		 */
		public HttpClient createHttpClient(HttpServletRequest request, HttpServletResponse response)
			throws ContentException, DataException, DoesNotExistException, ContentSecurityException
		{
			Session session = getSession(request, response);
			Site site = session.getSite();
			Folder section = null;
			ContentItem item = null;
			String gadgetName = PortalClient.getStringParameter(request, response, "gadgetName");
			if(gadgetName != null && !gadgetName.equals(""))
			{
				try
				{
					// The same translated gadgetName names both the section folder under the root
					// and the item inside it. The Class objects are looked up once and kept in the
					// static fields.
					section = (Folder)site.getRootFolder().getObjectByPath(Names.translate(gadgetName), folderClass == null ? (folderClass = AnnouncementPrefs.classForName("com.lansadex.content.data.Folder")) : folderClass);
					item = (ContentItem)section.getObjectByPath(Names.translate(gadgetName), contentItemClass == null ? (contentItemClass = AnnouncementPrefs.classForName("com.lansadex.content.data.ContentItem")) : contentItemClass);
				}
				catch(DataException ex)
				{
					// A failed path lookup clears both values, so the portlet setting is tried
					// next.
					section = null;
					item = null;
				}
			}
			if(section == null || item == null)
			{
				IPortletContext context = PortletContextFactory.createPortletContext(request, response);
				IPortletRequest portletRequest = context.getRequest();
				// Fallback: the item's UUID comes from the admin setting of the portlet request.
				String itemUUID = portletRequest.getSettingValue(SettingType.Admin, "portletItemUUID");
				if(itemUUID != null)
				{
					item = (ContentItem)site.getUniqueObject(itemUUID);
					// The section is taken from the found item, not from the gadget name.
					section = item.getSectionFolder();
				}
			}
			// Reached when neither the path nor the setting yields both an item and a section.
			if(item == null || section == null)
				throw new ContentException("PortletMissingItemSetting");
			else
			{
				AnnouncementPrefs client = new AnnouncementPrefs(new Application(session), item);
				return client;
			}
		}

		public HttpPage createHttpPage(String message)
		{
			return new AnnouncementPrefsPage(message);
		}

		public boolean forceRefresh()
		{
			return true;
		}

	}

	/**
	 * Turns ClassNotFoundException into the unchecked NoClassDefFoundError, so the lookup can be
	 * used inline in an expression.
	 */
	static Class classForName(String s)
	{
		try
		{
			return Class.forName(s);
		}
		catch(ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * Filled on first use by createHttpClient and reused afterwards.
	 */
	static Class folderClass;
	static Class contentItemClass;
}
