/*
 * Contract for building a path under a root folder, for a publishable, for a publishable rendered
 * through a template, or for one indexed property of a content item.
 */
package com.lansadex.content.publish.base;

import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.Folderable;
import com.lansadex.content.data.Publishable;
import com.lansadex.content.data.Template;

public interface PathGenerator
{

  public abstract String generatePath(Folderable folderable, Publishable publishable);

  public abstract String generatePath(Folderable folderable, Publishable publishable, Template template);

  /**
   * The int is the property index within the content item.
   */
  public abstract String generatePath(Folderable folderable, ContentItem contentitem, int i);
}
