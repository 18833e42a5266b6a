/*
 * Declares what an editor client offers a page: content item edit properties, their types, names,
 * ids and items, each reached by an int index, plus the session.
 */
package com.lansadex.content.client.http;

import com.lansadex.content.app.ContentItemEdits;
import com.lansadex.content.app.ContentItemPortalEditor;
import com.lansadex.content.app.Session;
import com.lansadex.content.data.ContentItem;

public interface ContentItemEditorClient {
	
	ContentItemEdits.Property getContentItemEditsProperty(int index);

	void setContentItemEditsProperty(ContentItemEdits.Property cep, int index);

	ContentItemPortalEditor.Property getContentItemEditsPropertyType(int index);

	String getContentItemName(int index);

	String getContentItemId(int index);

	ContentItem getContentItem(int index);

	Session getSession();

}
