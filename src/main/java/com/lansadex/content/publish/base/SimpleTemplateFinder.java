package com.lansadex.content.publish.base;

import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.ContentType;
import com.lansadex.content.data.Publishable;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.Siteable;
import com.lansadex.content.data.TemplateSelectorByType;
import com.lansadex.content.data.TemplateToolbox;
import com.lansadex.content.data.error.DataException;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Finds all the associated templates with a particular content item with a particular content type.
 * The criteria for associating a template is based on which templates have a content type association
 * with the given content type.
 */
public class SimpleTemplateFinder implements TemplateFinder{

	/**
	 *  Returns a Collection of templates for an item.
	 */
	public Collection findTemplates(Publishable item) {
		try {
			// The item must be both Siteable and a ContentItem; any other Publishable throws
			// ClassCastException.
			Siteable siteItem = (Siteable)item;
			Site site = siteItem.getSite();
			TemplateToolbox templToolbox = site.getTemplateToolbox();
			ContentItem contentItem = (ContentItem)item;
			ContentType type = (ContentType)contentItem.getType();
			TemplateSelectorByType typeSelector = new TemplateSelectorByType(type);
			Iterator templIter = templToolbox.getTemplatesSelected(typeSelector);
			// The iterator is copied into a list so callers can call size() and iterate more than
			// once.
			List templList = new LinkedList();
			while (templIter.hasNext())
				templList.add(templIter.next());
			return templList;
		} catch (DataException e) {
			throw new ContentRuntimeException("Unexpected database exception " + e);
		}
	}
}
