package com.lansadex.content.publish.base;

import com.lansadex.content.data.Publishable;

import java.util.Collection;

/** An interface for finding all of the templates that are applicable for a given Publishable.  
 */
public interface TemplateFinder {
  /* Return a collection of templates that are needed to publish pub.  The collection may
   * contain from 0 to N entries.
   */
  Collection findTemplates(Publishable pub);
}
