package com.lansadex.content.client.http;

/**
 * Page information for the Rename Item Application
 */
public class RenameItemPage extends PortalPage {
	RenameItemPage(String msg) {
		super(msg);
	}
    
	/**
	 * Fields below start at their defaults and are filled by RenameItemClient.updatePage.
	 */
	RenameItemPage(RenameItemClient client) {
		super(client);
	}

    /** Name of the item being renamed */
	public String getItemName() {
		return itemName;
	}
    /** ID of the item being renamed */
	public String getItemId() {
		return itemId;
	}
    /** Can the user include hidden folders */
	public boolean permitHidden() {
		return permitHidden;
	}
    /** Has the item been renamed */
	public boolean hasChanged() {
		return changed;
	}
    
	String itemName = "";
	String itemId = "";
	boolean permitHidden = false;
	boolean changed = false;
}
