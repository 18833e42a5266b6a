/*
 * Sets up the explorer view for portlet objects: the base explorer, plus a client script that runs
 * after drawing and a details panel loaded from a separate page.
 */
package com.lansadex.content.client.http.content_gadget;

import com.lansadex.content.client.http.HttpClient;
import com.lansadex.content.jscomponents.ExplorerState;
import com.lansadex.content.jscomponents.ExplorerViewControl;
import com.lansadex.content.jscomponents.TableControl;
import com.lansadex.jscontrols.action.JSJavaScriptAction;
import com.lansadex.jscontrols.toolbar.JSToolbar;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PortletObjectsExplorerControl extends ExplorerViewControl
{
	
	public PortletObjectsExplorerControl (HttpClient aClient, HttpServletRequest aReq, HttpServletResponse aResp, TableControl aTreeViewHelper
			, TableControl aDetailsViewHelper, JSToolbar aToolbar) {
		
		super(aClient, aReq, aResp, aTreeViewHelper, aDetailsViewHelper, aToolbar);

	}

	public void initialize(ExplorerState aExplorerState) {
		super.initialize(aExplorerState);
		String focusedTableObj = "";
		int focusedControl = mExplorerState.getFocusedControl();
		// Focused control 1 yields "groupTable" and 2 yields "objectTable"; any other value leaves
		// the name empty, so the call becomes setEnabledButtons().
		switch(focusedControl) 
		{
		case 1:
			focusedTableObj = "groupTable";
			break;
		case 2:
			focusedTableObj = "objectTable";
			break;
		default:
			break;
		}
		// The name goes in unquoted, so the script receives the page object of that name rather
		// than a string.
		JSJavaScriptAction afterDrawAction = new JSJavaScriptAction("setEnabledButtons(" + focusedTableObj + ")");
		mPanelSet.setAfterDrawAction(afterDrawAction);
	}
	
	protected void initDetailPanel() 
	{
		// The panel loads objectComments.jsp for this client id; the non-breaking space is
		// placeholder content.
		detailPanel.setSrcURL( "objectComments.jsp?pkgcid=" + getClientId());
		detailPanel.setInnerHTML("&nbsp;");
	}

}
