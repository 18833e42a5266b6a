/*
 * Holds the values a portlet configuration editor page renders. Its package-private fields are
 * filled by PortletEditorConfigurationClient.updatePage in the same package and read back through
 * getters. Defaults of "" and -1 remain when the folder, item or linked folders are absent or
 * their lookup fails.
 */
package com.lansadex.content.client.http.content_gadget;

import com.lansadex.content.client.http.EditorPage;
import com.lansadex.content.client.http.HttpClient;
import com.lansadex.content.util.portal.PortletId;

/**
 * Represents the data necessary to render the portlet editor configuration as Html page
 */
public class PortletEditorConfigurationPage extends EditorPage
{
	/**
	 * Null until updatePage sets it.
	 */
	PortletId portletId;

	String portletItemName = "";
	String portletItemId = "";
	/**
	 * Stays -1 when there is no item, or when reading the item's id or category fails.
	 */
	int portletItemCategory = -1;
	
	String portletFolderName = "";
	String portletFolderPath = "";
	String portletFolderId = "";
	
	boolean allowsCommunityCustomization;
	String communityCustomizationComments;
	
	/**
	 * Stays null when building the portlet objects explorer fails.
	 */
	String portletObjectsExplorerHTML = null;
	
	String securityFolderName = "";
	String securityFolderId = "";
	
	String workflowFolderName = "";
	String workflowFolderId = "";

	/**
	 * Reflects the client's one-shot unlock flag for this render only.
	 */
	boolean enableUnlock = false;
	
	public PortletEditorConfigurationPage(String message) { super(message); }
	public PortletEditorConfigurationPage(HttpClient client) { super(client); }

	public PortletId getPortletId() {
		return portletId;
	}

	public String getPortletItemName() {
		return portletItemName;
	}
	
	public int getPortletItemCategory() { return portletItemCategory; }

    public String getPortletItemId() {
        return portletItemId;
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

	public boolean getAllowsCommunityCustomization() {
		return allowsCommunityCustomization;
	}
	
	public String getCommunityCustomizationComments() {
		return communityCustomizationComments;
	}

	public String getPortletObjectsExplorerHTML() { return this.portletObjectsExplorerHTML; }
	
	public String getSecurityFolderName() {
		return securityFolderName;
	}

	public String getSecurityFolderId() {
		return securityFolderId;
	}
	
	public String getWorkflowFolderName() {
		return workflowFolderName;
	}

	public String getWorkflowFolderId() {
		return workflowFolderId;
	}

	public boolean enableUnlock() {
		return enableUnlock;
	}
	
	
}
