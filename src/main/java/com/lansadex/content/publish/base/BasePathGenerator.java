/*
 * Builds the names and extensions of published files and turns them into paths through Paths.make.
 * Subclasses combine getObjectNameString with one of the getExtension overloads, then pass the
 * results to genPath. A Publishable's target string, when set, takes precedence over both its
 * stored name and its template's extension. Each helper rethrows a DataException from the data
 * layer as an unchecked ContentRuntimeException that carries the exception's text. The default
 * extension is read once, at construction, from the PublishingFileExtension system property.
 */
package com.lansadex.content.publish.base;

import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.ContentSystem;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.FilePropertyValue;
import com.lansadex.content.data.Folderable;
import com.lansadex.content.data.Nameable;
import com.lansadex.content.data.Publishable;
import com.lansadex.content.data.Template;
import com.lansadex.content.data.Unique;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.publish.Paths;
import com.lansadex.content.util.file.FileUtilities;

public class BasePathGenerator
{

  public BasePathGenerator()
  {
    defaultExtension = ContentSystem.getProperty("PublishingFileExtension");
    pathSeparator = "/";
    nameSeparator = "_";
  }

  protected String genPath(Folderable root, Folderable item, String filename, String extension)
  {
    try
    {
      return Paths.make(root, item, filename, extension);
    }
    catch(DataException e)
    {
      throw new ContentRuntimeException((new StringBuffer()).append("Unexpected database exception ").append(e).toString());
    }
  }

  /**
   * The object must implement Unique; any other object fails the cast with a ClassCastException,
   * which is not caught here.
   */
  protected String getUniqueString(Object object)
  {
    try
    {
      Unique uniqueObject = (Unique)object;
      return uniqueObject.getUniqueId().uniqueString();
    }
    catch(DataException e)
    {
      throw new ContentRuntimeException((new StringBuffer()).append("Unexpected database exception ").append(e).toString());
    }
  }

  protected String getObjectNameString(Object object)
  {
    String name = "";
    // The cast sits outside the try, so a non-Nameable object throws ClassCastException before any
    // name is read.
    Nameable nameableObject = (Nameable)object;
    try
    {
      name = nameableObject.getName();
    }
    catch(DataException e)
    {
      throw new ContentRuntimeException((new StringBuffer()).append("Unexpected database exception ").append(e).toString());
    }
    // Only a Publishable can carry a target; a non-blank target replaces the stored name.
    if(object instanceof Publishable)
    {
      String override = getTargetOverrideName((Publishable)object);
      if(!override.equals(""))
        name = override;
    }
    return name;
  }

  /**
   * The default extension is used unless the property value at this index is a FilePropertyValue,
   * in which case the extension is taken from that file's name.
   */
  protected String getExtension(ContentItem item, int index)
  {
    try
    {
      String extension = defaultExtension;
      Object value = item.getPropertyValue(index);
      if(value instanceof FilePropertyValue)
      {
        FilePropertyValue fileProp = (FilePropertyValue)value;
        extension = FileUtilities.getExtensionFromPath(fileProp.getName());
      }
      return extension;
    }
    catch(DataException e)
    {
      throw new ContentRuntimeException((new StringBuffer()).append("Unexpected database exception ").append(e).toString());
    }
  }

  /**
   * Order of precedence: the target's extension, then the template's extension (null or "." count
   * as none), then the default.
   */
  protected String getExtension(Publishable p, Template t)
  {
    String extension = "";
    extension = getTargetOverrideExtension(p);
    if(extension.equals(""))
    {
      try
      {
        extension = t.getExtension();
        if(extension == null || extension.equals("."))
          extension = "";
      }
      catch(DataException e)
      {
        throw new ContentRuntimeException((new StringBuffer()).append("Unexpected database exception ").append(e).toString());
      }
    }
    if(extension.equals(""))
      extension = defaultExtension;
    return extension;
  }

  /**
   * A null, empty or whitespace-only target gives "", meaning no override.
   */
  protected String getTargetOverrideName(Publishable p)
  {
    try
    {
      String override = "";
      String target = p.getTarget();
      if(target == null || target.trim().length() == 0)
      {
      } else
      {
        override = target;
        String ext = FileUtilities.getExtensionFromPath(override);
        // The text is cut at the last occurrence of the extension, so the override keeps only the
        // part of the target before it.
        if(!ext.equals(""))
          override = override.substring(0, override.lastIndexOf(ext));
        // Only one leading "/" is removed, so the name stays relative to the root handed to
        // Paths.make.
        if(override.startsWith(pathSeparator))
          override = override.substring(1);
      }
      return override;
    }
    catch(DataException e)
    {
      throw new ContentRuntimeException((new StringBuffer()).append("Unexpected database exception ").append(e).toString());
    }
  }

  /**
   * Unlike the name override, only a null or exactly empty target is treated as absent here.
   */
  protected String getTargetOverrideExtension(Publishable p)
  {
    try
    {
      String override = "";
      String target = p.getTarget();
      if(target == null || target.equals(""))
        return override;
      override = FileUtilities.getExtensionFromPath(target);
      return override;
    }
    catch(DataException e)
    {
      throw new ContentRuntimeException((new StringBuffer()).append("Unexpected database exception ").append(e).toString());
    }
  }

  /**
   * Also the final fallback when neither the target nor the template supplies an extension.
   */
  protected String defaultExtension;
  protected String pathSeparator;
  /**
   * Subclasses put this between an item name and a property index, giving "photo_3" for name
   * "photo" and index 3.
   */
  protected String nameSeparator;
}
