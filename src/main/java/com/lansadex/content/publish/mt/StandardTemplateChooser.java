package com.lansadex.content.publish.mt;

import com.lansadex.content.ContextHelper;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.Template;
import com.lansadex.content.publish.TemplateChooser;
import com.lansadex.content.publish.base.SimpleTemplateFinder;
import com.lansadex.content.publish.base.TemplateFinder;

import java.util.Collection;
import java.util.Map;

/**
 * Chooses among the templates of the context's content item's type; the first one found is the
 * choice, null when there is none.
 */
public class StandardTemplateChooser implements TemplateChooser {

  /**
   * Each chooser creates and keeps its own finder.
   */
  private final TemplateFinder templateFinder = new SimpleTemplateFinder();

  public Template findTemplate(Map criteria) {
    Collection templates = findAllTemplates(criteria);
    // The first in the finder's iteration order is chosen; callers must handle null when nothing
    // matches.
    return templates.isEmpty() ? null : (Template)templates.iterator().next();
  }

  public Collection findAllTemplates(Map criteria) {
    // Only the ContentItem in the criteria is used; other entries of the map are ignored here.
    return templateFinder.findTemplates((ContentItem)ContextHelper.getTypedSafe(criteria, ContentItem.class));
  }
}
