/*
 * Builds paths that follow the folder structure, using the base helpers for the name and extension
 * and then genPath, which calls Paths.make.
 */
package com.lansadex.content.publish.base;

import com.lansadex.content.ContentSystem;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.ContentType;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Folderable;
import com.lansadex.content.data.Publishable;
import com.lansadex.content.data.Template;
import com.lansadex.content.data.error.DataException;

public class FolderPathGenerator extends BasePathGenerator
  implements PathGenerator
{

  public FolderPathGenerator()
  {
  }

  public String generatePath(Folderable root, Publishable p)
  {
    // A Folder gets a null filename and a null extension, so the path names only the folder
    // itself; other items get the default extension.
    String filename = (p instanceof Folder) ? null : getObjectNameString(p);
    String extension = (filename == null) ? null : defaultExtension;
    return genPath(root, (Folderable)p, filename, extension);
  }

  public String generatePath(Folderable root, Publishable p, Template t)
  {
    String filename = getObjectNameString(p);
    String extension = getExtension(p, t);
    if(extension.length() == 0)
      extension = defaultExtension;
    return genPath(root, (Folderable)p, filename, extension);
  }

  /**
   * For a non-system type, the name gets "_" and the index appended, and the extension comes from
   * the property value; for example, "photo" with index 3 becomes "photo_3". For a system type, or
   * when the type lookup fails (the error is printed and the type stays null), the plain name and
   * a null extension are used.
   */
  public String generatePath(Folderable root, ContentItem item, int index)
  {
    String filename = getObjectNameString(item);
    String extension = null;
    ContentType type = null;
    try
    {
      type = (ContentType)item.getType();
    }
    catch(DataException e)
    {
      ContentSystem.err.println((new StringBuffer()).append("FolderPathGenerator.generatePath() exception:").append(e).toString());
    }
    if(type != null && !type.isSystemType())
    {
      filename = (new StringBuffer()).append(filename).append(nameSeparator).append(Integer.toString(index)).toString();
      extension = getExtension(item, index);
    }
    return genPath(root, item, filename, extension);
  }
}
