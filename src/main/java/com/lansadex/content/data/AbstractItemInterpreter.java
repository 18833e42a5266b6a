/*
 * Gives item interpreters a getContentItem that pulls the ContentItem out of a context map through
 * ContextHelper.getTypedSafe. It resolves the ContentItem class by name on first use and caches it
 * in a static field.
 */
package com.lansadex.content.data;

import com.lansadex.content.ContextHelper;

import java.util.Map;

public abstract class AbstractItemInterpreter implements ItemInterpreter
{
  public ContentItem getContentItem (Map context)
  {
    return (ContentItem) ContextHelper.getTypedSafe (context, contentItemClass == null ? (contentItemClass = classForName("com.lansadex.content.data.ContentItem")) : contentItemClass);
  }
  static Class contentItemClass;

  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
