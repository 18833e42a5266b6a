/*
 * Gives template interpreters a getTemplate that pulls the Template out of a context map through
 * ContextHelper.getTypedSafe. It resolves the Template class by name on first use and caches it in
 * a static field.
 */
package com.lansadex.content.data;

import com.lansadex.content.ContextHelper;

import java.util.Map;

public abstract class AbstractTemplateInterpreter implements TemplateInterpreter
{
  public Template getTemplate (Map context)
  {
    return (Template)ContextHelper.getTypedSafe (context, templateClass == null ? (templateClass = classForName("com.lansadex.content.data.Template")) : templateClass);
  }

  static Class templateClass;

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
