/*
 * Wraps a template as a directory item of category 1, copying its content type's name and unique
 * id string once at construction.
 */
package com.lansadex.content.app.directory;

import com.lansadex.content.data.ContentType;
import com.lansadex.content.data.Template;
import com.lansadex.content.data.error.DataException;

public class DirectoryTemplate extends DirectoryItem {
	/* package */ DirectoryTemplate(DirectoryFolder folder, Template template) throws DataException {
		super(folder, template);
		ContentType ct = (ContentType)(template.getType());
		// A template with no type gets empty strings, never null.
		if (ct != null) {
			typeName = ct.getName();
			typeId = ct.getUniqueId().uniqueString();
		} else {
			typeName = "";
			typeId = "";
		}
	}

	public int getCategory() {
		return 1;
	}

	public String getTypeName() {
		return typeName;
	}

	public String getTypeId() {
		return typeId;
	}

	protected final String typeName;
	protected final String typeId;
}
