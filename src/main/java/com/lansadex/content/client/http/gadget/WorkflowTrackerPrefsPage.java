package com.lansadex.content.client.http.gadget;

import com.lansadex.content.client.http.HttpClient;
import com.lansadex.content.client.http.NavigatorUiHelper;
import com.lansadex.content.client.http.PortalPage;

import java.util.List;

/**
 * The portal page for the WorkflowTrackerPrefs gadget preferences page.
 *
 */
public class WorkflowTrackerPrefsPage extends PortalPage
{
	/**
	 * Message-only page, built by the factory's createHttpPage.
	 */
	public WorkflowTrackerPrefsPage(String message)
	  {
	    super(message);
	  }
	public WorkflowTrackerPrefsPage(HttpClient client) {
		super(client);
	}
	/**
	 * Gets the number of items to display per page to a user.
	 * @return the paging size
	 */
	public int getPagingSize() {
        return pagingSize;
    }

	public List getSelectedFolders()
	{
		return selFoldersList;
	}

	/**
	 * Builds a query-string fragment from the selected folders. For example, two folders with ids
	 * 7 and 9 give
	 * "&totalItemCount=2&itemId0=7&isCheckedItem0=true&itemId1=9&isCheckedItem1=true".
	 * selFoldersList must be non-null and must hold FolderUiItem objects.
	 */
	public String getSelectedFolderIds()
	{
		String selFolders = ("&totalItemCount=" + selFoldersList.size());
		for(int i = 0; i < selFoldersList.size(); i++)
		{
			NavigatorUiHelper.FolderUiItem folder = (NavigatorUiHelper.FolderUiItem)selFoldersList.get(i);
			selFolders = selFolders + "&itemId" + i + "=" + folder.id;
			selFolders = selFolders + "&isCheckedItem" + i + "=true"; 
		}
		
		return selFolders;
	}
	
	/**
	 * The list of folders used by this Gadget Preferences page.
	 */
	List selFoldersList = null;
	
	/**
	 * The paging size for this Gadget.
	 */
	int pagingSize = 0;
}
