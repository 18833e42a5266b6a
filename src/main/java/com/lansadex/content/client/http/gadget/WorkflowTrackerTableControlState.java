/*
 * Keeps the workflow tracker table's sort columns, batch size, chosen folders and the selected
 * view. Sort and batch settings are loaded from the portlet settings, and only the sort settings
 * are written back. getFoldersFromPref turns a ";"-separated id string into the folders the user
 * may read, sorted by name. The view index is a position in that folder list, where -1 means show
 * all, as the table control's view menu uses it.
 */
package com.lansadex.content.client.http.gadget;

import com.lansadex.content.ContentSystem;
import com.lansadex.content.app.Session;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.FolderElementComparatorByName;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.Unique;
import com.lansadex.content.data.UserPermissionFilter;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.jscomponents.TableControlState;
import com.lansadex.content.security.Permission;
import com.lansadex.remote.portlet.IPortletContext;
import com.lansadex.remote.portlet.IPortletResponse;
import com.lansadex.remote.portlet.SettingType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class WorkflowTrackerTableControlState extends TableControlState
{
	// Values for portal preferences
	public static final String PORTAL_PREF_KEY_SORT1COLUMN		= "sort1Column";
	public static final String PORTAL_PREF_KEY_SORT1REVERSE		= "sort1Reverse";
	public static final String PORTAL_PREF_KEY_SORT2COLUMN		= "sort2Column";
	public static final String PORTAL_PREF_KEY_SORT2REVERSE		= "sort2Reverse";
	public static final String PORTAL_PREF_KEY_STARTROW			= "startRow";
	/**
	 * This is the same "pagingSize" key that the preferences page saves, so a saved value becomes
	 * the table's batch size.
	 */
	public static final String PORTAL_PREF_KEY_BATCHSIZE		= "pagingSize";
	/**
	 * This is the same key the preferences page writes its folder ids to.
	 */
	public static final String PORTAL_PREF_KEY_FOLDERIDS		= "selectedSections";

	public List getFolders()
	{
		return mFolderList;
	}
	
	public void setFolders(Session session, String folderIds)
	{
		this.mFolderIds = folderIds;
		// Unlike loadPortalPrefs, this does not reset the selected view index, so callers must
		// keep that index valid for the new list.
		this.mFolderList = WorkflowTrackerTableControlState.getFoldersFromPref(session, mFolderIds);
	}

	public int getSelectedViewIndex()
	{
		return mSelectedViewIndex;
	}
	
	public void setSelectedViewIndex(int selectedViewIndex)
	{
		this.mSelectedViewIndex = selectedViewIndex;
	}

	public void loadPortalPrefs(IPortletContext portletContext, Session session)
	{
		Map gadgetSettings = portletContext.getRequest().getSettingCollection(SettingType.Portlet);

		mSort1Column = GadgetClient.getIntSetting(gadgetSettings, WorkflowTrackerTableControlState.PORTAL_PREF_KEY_SORT1COLUMN, mSort1Column);
		mSort1Reverse = GadgetClient.getBooleanSetting(gadgetSettings, WorkflowTrackerTableControlState.PORTAL_PREF_KEY_SORT1REVERSE);
		mSort2Column = GadgetClient.getIntSetting(gadgetSettings, WorkflowTrackerTableControlState.PORTAL_PREF_KEY_SORT2COLUMN, mSort2Column);
		mSort2Reverse = GadgetClient.getBooleanSetting(gadgetSettings, WorkflowTrackerTableControlState.PORTAL_PREF_KEY_SORT2REVERSE);

		// Grab the batch size
		mBatchSize = GadgetClient.getIntSetting(gadgetSettings, PORTAL_PREF_KEY_BATCHSIZE, 10);

		String folderIds = GadgetClient.getStringSetting(gadgetSettings, PORTAL_PREF_KEY_FOLDERIDS, null);
		// Folders are rebuilt when none are loaded yet, when no setting exists, or when the id
		// string has changed. The view index is reset because it points into the old list. For
		// example, view 2 over three folders would be out of range once two remain.
		if ((this.mFolderList == null) || (folderIds == null) || (!folderIds.equals(this.mFolderIds)))
		{
			this.mFolderIds = folderIds;
			this.mFolderList = WorkflowTrackerTableControlState.getFoldersFromPref(session, mFolderIds);
			this.mSelectedViewIndex = -1;
		}
	}

	/**
	 * Only the four sort settings are written here; batch size and folders are saved by the
	 * preferences page.
	 */
	public void storeSortPrefs(IPortletContext portletContext)
	{
		IPortletResponse portletRes = portletContext.getResponse();

		portletRes.setSettingValue(SettingType.Portlet, WorkflowTrackerTableControlState.PORTAL_PREF_KEY_SORT1COLUMN, String.valueOf(mSort1Column));
		portletRes.setSettingValue(SettingType.Portlet, WorkflowTrackerTableControlState.PORTAL_PREF_KEY_SORT1REVERSE, String.valueOf(mSort1Reverse));
		portletRes.setSettingValue(SettingType.Portlet, WorkflowTrackerTableControlState.PORTAL_PREF_KEY_SORT2COLUMN, String.valueOf(mSort2Column));
		portletRes.setSettingValue(SettingType.Portlet, WorkflowTrackerTableControlState.PORTAL_PREF_KEY_SORT2REVERSE, String.valueOf(mSort2Reverse));
	}

	public static List getFoldersFromPref(Session session, String foldersPref)
	{
		List folderList = new ArrayList();
		// A null preference yields an empty list, never null.
		if (foldersPref != null)
		{
			UserPermissionFilter permFilter;
			try
			{
				// Folders are kept only if the session user's account has READ permission. If the
				// account lookup fails, an empty list is returned.
				permFilter = new UserPermissionFilter(session.getUser().getAccount(), Permission.READ);
			}
			catch (DataException de)
			{
				ContentSystem.err.println("StageTypeGadget.getSectionsFromPref()" + ", " + "failure getting user account");
				return folderList;
			}
			Site site = session.getSite();
			// StringTokenizer skips empty tokens, so "a;;b" gives two ids.
			StringTokenizer st = new StringTokenizer(foldersPref, ";");
			while (st.hasMoreTokens())
			{
				// A folder that cannot be loaded is skipped silently. For example, "a;b;c" where b
				// fails yields a and c.
				Unique.Id uniqueId = site.makeUniqueId(st.nextToken());
				try 
				{
					Folder folder = site.getUniqueFolder(uniqueId);
					if (permFilter.accept(folder))
						folderList.add(folder);
				} 
				catch (Exception de) 
				{ /* ignore the error getting this folder */ 
				}
			}

			// Finally, sort the folders alphabetically
			FolderElementComparatorByName folderNameComparator = new FolderElementComparatorByName();
			// Sorting by name fixes the order that view indexes refer to.
			Collections.sort(folderList, folderNameComparator);			
			return folderList;
		}
		else
		{
			return folderList;
		}
	}

	private String mFolderIds = null;
	private List mFolderList = null;
	/**
	 * -1 selects the "show all" view.
	 */
	private int mSelectedViewIndex = -1;
	
}
