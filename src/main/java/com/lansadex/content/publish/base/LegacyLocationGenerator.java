/*
 * Turns an object into a location string through a UrlGenerator, always passing a null root. A
 * content item uses the first template the configured TemplateFinder returns, or no template if
 * none is found. A FilePropertyValueDossier uses its item and property index, and any other
 * Publishable gets its plain URL. Any other object raises ClassCastException.
 */
package com.lansadex.content.publish.base;

import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.ContextHelper;
import com.lansadex.content.ImplementationManager;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.Publishable;
import com.lansadex.content.data.Template;
import com.lansadex.content.template.impl.FilePropertyValueDossier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class LegacyLocationGenerator
  implements LocationGenerator
{

  public LegacyLocationGenerator(UrlGenerator ug)
  {
    urlGenerator = ug;
  }

  public String generateLocation(Object object, Map context)
  {
    String result = "";
    if(object instanceof ContentItem)
    {
      ContentItem contentItem = (ContentItem)object;
      TemplateFinder templateFinder;
      try
      {
        // The TemplateFinder Class object is resolved once and cached in a static field, but the
        // implementation is looked up on each call; a missing configuration becomes a
        // ContentRuntimeException.
        templateFinder = (TemplateFinder)ImplementationManager.getImplementationFor((templateFinderClass != null) ? templateFinderClass : (templateFinderClass = classForName("com.lansadex.content.publish.base.TemplateFinder")));
      }
      catch(com.lansadex.content.ImplementationManager.NotConfiguredException e)
      {
        throw new ContentRuntimeException(e.toString());
      }
      Collection templates;
      try
      {
        // Any failure while searching for templates is logged to the context log and treated as
        // finding no templates, so a URL is still produced.
        templates = templateFinder.findTemplates(contentItem);
      }
      catch(Exception e)
      {
        ContextHelper.getLog(context).println((new StringBuffer()).append("unexpected exception searching for templates: ").append(e).toString());
        templates = new ArrayList();
      }
      if(0 == templates.size())
        result = urlGenerator.generateUrl(null, contentItem).toString();
      else
      {
        // Only the first template in iteration order is used, so with several templates the result
        // depends on the collection's order.
        Template template = (Template)templates.iterator().next();
        result = urlGenerator.generateUrl(null, contentItem, template).toString();
      }
    } else
    if(object instanceof FilePropertyValueDossier)
    {
      FilePropertyValueDossier file = (FilePropertyValueDossier)object;
      result = urlGenerator.generateUrl(null, file.item, file.index).toString();
    } else
    if(object instanceof Publishable)
      result = urlGenerator.generateUrl(null, (Publishable)object).toString();
    else
      throw new ClassCastException((new StringBuffer()).append("can't find location of object: ").append(object).toString());
    return result;
  }

  private UrlGenerator urlGenerator;
  static Class templateFinderClass;

  /**
   * A ClassNotFoundException becomes a NoClassDefFoundError carrying the same message.
   */
  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch(ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
