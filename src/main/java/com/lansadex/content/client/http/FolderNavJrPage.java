/*
 * Page carrying the action name, item id and item name copied from FolderNavJrClient; the
 * initializer sets each to an empty string, so a page built from only a message returns empty
 * strings.
 */
package com.lansadex.content.client.http;

public class FolderNavJrPage extends NavigatorJrPage {

	FolderNavJrPage(String message) {
		super(message);
	}

	FolderNavJrPage(FolderNavJrClient client) {
		super(client);
	}

	public String getActionName() {
		return actionName;
	}

	public String getItemId() {
		return itemId;
	}

	public String getItemName() {
		return itemName;
	}

	String actionName;
	String itemId;
	String itemName;
	{
		actionName = "";
		itemId = "";
		itemName = "";
	}
}
