package com.lansadex.content.publish.base;

import com.lansadex.content.data.Publishable;
import com.lansadex.content.data.Template;

import java.io.Writer;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/** An interface for taking templates and generating content from
*/

public interface TemplateExpander
{

  /**
   * Expand a template for a given publishable.  If the generated content
   * is of interest then pass a non null Writer in contentOut, otherwise
   * null can be passed.
   */
  void expand(Publishable pub, Template templ, UrlGenerator urlGen, Writer linkOut, Writer contentOut);

  /**
   * Expand a template for a given publishable in a given Locale.  If the generated content
   * is of interest then pass a non null Writer in contentOut, otherwise
   * null can be passed.
   */
  void expand(Publishable pub, Template templ, UrlGenerator urlGen, Locale lcl, Writer linkOut, Writer contentOut);

  /** Expand the email templates, the parameter is a map of names to email templates
   */
  void expand(Map emailTemplates);

  /** Collect the list of PropertyReferences (could be file or image) references by the template expansion
   */
  Collection getReferencedProperties();

  /** Reset the list of PropertyReferences referenced indicating that they have been processed
   */
  void resetReferencedProperties();

 }
