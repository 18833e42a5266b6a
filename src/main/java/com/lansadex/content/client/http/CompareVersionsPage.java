/*
 * Holds the compare page's item name, two revision numbers and merged property list; these stay
 * empty strings and null until CompareVersionsClient.updatePage fills them.
 */
package com.lansadex.content.client.http;

import java.util.List;

public class CompareVersionsPage extends PortalPage {

	CompareVersionsPage(String loadStatusCode) {
		super(loadStatusCode);
	}

	CompareVersionsPage(CompareVersionsClient client) {
		super(client);
	}

	public String getName() {
		return name;
	}

	public String getRevision1Num() {
		return revision1Num;
	}

	public String getRevision2Num() {
		return revision2Num;
	}

	public List getVersionPropertiesList() {
		return versionPropertiesList;
	}

	String name = "";
	String revision1Num = "";
	String revision2Num = "";
	List versionPropertiesList = null;
}
