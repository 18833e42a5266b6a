/*
 * Holds the state a portlet editing page needs to render: the portlet, its folder and item, the
 * object groups with the active group and its objects, the mode, workflow and progress-bar HTML.
 * The fields are package-private and have no setters, so other code in this package fills them and
 * the page reads them through the getters.
 */
package com.lansadex.content.client.http.content_gadget;

import com.lansadex.content.client.http.HttpClient;
import com.lansadex.content.security.Role;

import java.util.List;

public class PortletPage extends PortletBasePage {
	

	Role userRole = null;
	boolean isNew = false;

	String portletName;
	int portletId;

	String portletFolderName = null;
	String portletFolderPath = null;
	String portletFolderId = null;
	
	String portletItemName = null;
	String portletItemId = null;
	int portletItemCategory = -1;

	List objectGroups; 
	String currentPage;
	/**
	 * Starts at -1, which lies outside any valid list index. The name and comments start as empty
	 * strings, so their getters return "" rather than null.
	 */
	int activeObjectGroupIndex = -1;
	String activeObjectGroupName = "";
	String activeObjectGroupComments = "";
	
	List activeGroupObjects = null;
	String previewUrl = null;

	int portletMode;
	
	boolean openAdvancedSettings = false;
	
	/**
	 * Workflow counts as enabled unless code in this package clears the flag.
	 */
	boolean workflowEnabled = true;
	
	String parentFolderId = null;
	String parentFolderName = null;
	/**
	 * Unlike the parent folder fields, these two ids default to empty strings rather than null.
	 */
	String securityFolderId = "";
	String workflowFolderId = "";
	
	String progressBarHTML = null;	
	
	public final static int MAX_ITEM_NAME = 30;

	
	public PortletPage(HttpClient aClient)
	{
		super(aClient);
	}
	
	/**
	 * Builds the page around a message instead of a client; PortletBasePage handles the message.
	 */
	public PortletPage(String aMessage) 
	{
		super(aMessage);
	}

	public Role getUserRole() {
		return userRole;
	}

	public String getPortletName() {
		return portletName;
	}

	public int getPortletId() {
		return portletId;
	}

	public String getPortletFolderName() {
		return portletFolderName;
	}

	public String getPortletFolderPath() {
		return portletFolderPath;
	}
	
	public String getPortletFolderId() {
		return portletFolderId;
	}

	public String getPortletItemName() {
		return portletItemName;
	}

	public String getPortletItemId() {
		return portletItemId;
	}
	
	public int getPortletItemCategory() {
		return portletItemCategory;
	}

	public boolean isNew() {		
		return isNew;
	}

	public List getObjectGroups() {
		return	objectGroups;
	}
	
	public String getCurrentPage() {
		return currentPage;
	}

	public int getActiveObjectGroupIndex() {
		return activeObjectGroupIndex;
	}

	public String getActiveObjectGroupName() {
		return activeObjectGroupName;
	}

	public String getActiveObjectGroupComments() {
		return activeObjectGroupComments;
	}
	
	public List getActiveGroupObjects() {
		return activeGroupObjects;
	}
	
	public String getPreviewUrl() {		
		return previewUrl;
	}
	
	public int getPortletMode() {		
		return portletMode;
	}
	
	public boolean openAdvancedSettings() {
		return openAdvancedSettings;
	}
	
	public boolean isWorkflowEnabled() {
		return workflowEnabled;
	}

	public String getParentFolderId() {
		return parentFolderId;
	}

	public String getParentFolderName() {
		return parentFolderName;
	}

	public String getSecurityFolderId() {
		return securityFolderId;
	}

	public String getWorkflowFolderId(){
		return workflowFolderId;
	}

	public String getProgressBarHTML() {
		return progressBarHTML;
	}
}
