/*
 * Backs the preferences form of the workflow tracker gadget, keeping a paging size and a list of
 * selected folders in the client between requests. The nested factory creates the client and fills
 * both fields from the portlet settings: paging size defaults to 10, and folders are read from
 * "selectedSections". After that, request parameters can override the fields, remove actions can
 * shrink the folder list, and updatePage copies both into a new WorkflowTrackerPrefsPage.
 * savePreferences writes the submitted form values back under the same two setting keys.
 */
package com.lansadex.content.client.http.gadget;

import com.lansadex.content.ContentException;
import com.lansadex.content.ContentSystem;
import com.lansadex.content.DoesNotExistException;
import com.lansadex.content.app.Application;
import com.lansadex.content.app.Session;
import com.lansadex.content.client.http.HttpClient;
import com.lansadex.content.client.http.HttpPage;
import com.lansadex.content.client.http.NavigatorUiHelper;
import com.lansadex.content.client.http.PortalClient;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.security.error.ContentSecurityException;
import com.lansadex.remote.portlet.IPortletContext;
import com.lansadex.remote.portlet.IPortletRequest;
import com.lansadex.remote.portlet.IPortletResponse;
import com.lansadex.remote.portlet.PortletContextFactory;
import com.lansadex.remote.portlet.SettingType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WorkflowTrackerPrefs extends GadgetPrefsClient
{
	/**
	 * Initializes a default instance of this class.
	 */
	protected WorkflowTrackerPrefs(Application application)
	{
		super(application);
	}

	/**
	 * Gets a reference to an instance of <code>WorkflowTrackerPrefsPage</code>.
	 *
	 * @param request The <code>HttpServletRequest</code> object.
	 * @param response The <code>HttpServletResponse</code> object.
	 * @return A reference to an instance of <code>WorkflowTrackerPrefsPage</code>.
	 */
	public static WorkflowTrackerPrefsPage getWorkflowTrackerPrefsPage(HttpServletRequest request, HttpServletResponse response)
	{
		// The cast holds because this factory's createHttpPage and updatePage only ever create
		// WorkflowTrackerPrefsPage instances.
		return (WorkflowTrackerPrefsPage) PortalClient.getHttpPage(factory, request, response);
	}

	protected boolean savePreferences(HttpServletRequest request, HttpServletResponse response)
	{
		String pagingSizeStr = request.getParameter("pagingSize");

		IPortletResponse portletRes = portletContext.getResponse();

		// The raw parameter string is stored unparsed, so a missing parameter is passed on as
		// null.
		portletRes.setSettingValue(SettingType.Portlet, "pagingSize", pagingSizeStr);

		String[] selFolders = request.getParameterValues("selectedFolders");
		// The checked folder ids are joined into one preference string under "selectedSections",
		// the key that getFoldersFromPref later splits on ";".
		String foldersPref = PortalClient.arrayToPreferenceString(selFolders);

		portletRes.setSettingValue(SettingType.Portlet, "selectedSections", foldersPref);

		return true;
	}
	
	protected boolean executeActions(HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			switch (HttpClient.getActionId(request))
			{
				case ACTION_REMOVE_FOLDER:
					// The parameter is a position in selFoldersList, not a folder id. The default
					// of -1, or any out-of-range value, makes List.remove(int) throw, and the
					// catch below logs that.
					int folderId = HttpClient.getIntParameter(request, "removeFolderIndex", -1);
					selFoldersList.remove(folderId);
					return true;
				case ACTION_REMOVE_CHECKED_FOLDERS:
					// Removal goes through the iterator so the list can shrink while it is being
					// walked.
					java.util.Iterator folders = selFoldersList.iterator();
					while (folders.hasNext())
					{
						Folder folder = (Folder) folders.next();
						// Each folder's checkbox is named "folderCheck" plus its unique id string.
						// Any non-empty value counts as checked.
						String checked = request.getParameter(("folderCheck")+folder.getUniqueId().uniqueString());
						if (checked != null && !checked.equals(""))
							folders.remove();
					}
					return true;
				default:
					return super.executeActions(request, response);
			}
		}
		catch (Exception e)
		{
			// Any failure is logged and the request still reports success, so page rendering goes
			// on.
			e.printStackTrace(ContentSystem.err);
			return true;
		}
	}
	
	protected boolean updateState(HttpServletRequest request, HttpServletResponse response)
	{
		boolean ok = super.updateState(request, response);

		// The current paging size is passed as the fallback, so a missing parameter keeps the
		// existing value.
		pagingSize = HttpClient.getIntParameter(request, "pagingSize", pagingSize);

		String foldersPref = request.getParameter("selFolderIds");
		// A missing or empty id list leaves the current folders untouched rather than clearing
		// them.
		if ((foldersPref != null) && (!foldersPref.equals("")))
			selFoldersList = WorkflowTrackerTableControlState.getFoldersFromPref(session, foldersPref);

		return ok;
	}

	protected boolean updatePage()
	{
		WorkflowTrackerPrefsPage page = new WorkflowTrackerPrefsPage(this);

		// If the base class cannot fill the page, this.page keeps its previous value.
		if (super.updatePage(page) == false)
			return false;
		
		page.pagingSize = this.pagingSize;

		// Each folder is wrapped as a FolderUiItem because the page builds its
		// "itemId"/"isCheckedItem" query string from FolderUiItem.id.
		page.selFoldersList = new ArrayList(this.selFoldersList.size());
		Iterator folders = this.selFoldersList.iterator();
		while (folders.hasNext()) 
		{
			NavigatorUiHelper.FolderUiItem folder = new NavigatorUiHelper.FolderUiItem((Folder) folders.next(), java.lang.Integer.MIN_VALUE, false, true);
			page.selFoldersList.add(folder);
		}

		// The page is published only once it is fully populated.
		this.page = page;

		return true;
	}

	protected static class WorkflowTrackerPrefsFactory extends GadgetPrefsClientFactory
	{
		public HttpClient createHttpClient(HttpServletRequest request, HttpServletResponse response) throws ContentException, DataException, DoesNotExistException, ContentSecurityException
		{
			Session session = getSession(request, response);
			WorkflowTrackerPrefs client = new WorkflowTrackerPrefs(new Application(session));

			this.initialize(client, request, response, session);

			return (HttpClient) client;
		}
		private void initialize(WorkflowTrackerPrefs client, HttpServletRequest request, HttpServletResponse response, Session session)
		{
			IPortletContext portletContext = PortletContextFactory.createPortletContext(request, response);
			IPortletRequest portletRequest = portletContext.getRequest();

			// Falls back to 10 items per page when the portlet has no stored "pagingSize".
			client.pagingSize = GadgetClient.getIntSetting(portletRequest.getSettingCollection(SettingType.Portlet), "pagingSize", 10);
			String foldersPref = portletRequest.getSettingValue(SettingType.Portlet, "selectedSections");
			// getFoldersFromPref never returns null, so updatePage can iterate this list even when
			// no preference is stored.
			client.selFoldersList = WorkflowTrackerTableControlState.getFoldersFromPref(session, foldersPref);
		}
		public HttpPage createHttpPage(String message)
		{
			return new WorkflowTrackerPrefsPage(message);
		}
	}

	protected int pagingSize = 0;
	protected List selFoldersList = null;
	protected static final WorkflowTrackerPrefsFactory factory = new WorkflowTrackerPrefsFactory();

	public static final int ACTION_REMOVE_FOLDER = 200;
	public static final int ACTION_REMOVE_CHECKED_FOLDERS = 201;
}
