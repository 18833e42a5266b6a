/*
 * Looks up templates matching a Map of criteria, returning either one Template or a Collection of
 * all matches.
 */
package com.lansadex.content.publish;

import com.lansadex.content.data.Template;

import java.util.Collection;
import java.util.Map;

public abstract interface TemplateChooser
{
  public abstract Template findTemplate(Map criteria);
  
  public abstract Collection findAllTemplates(Map criteria);
}
