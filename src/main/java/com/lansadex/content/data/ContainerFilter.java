package com.lansadex.content.data;

import com.lansadex.content.data.error.DataException;
import com.lansadex.util.Filter;

import java.util.HashSet;
import java.util.Set;

/**
  * An item filter which accepts all items either directly or indirectly contained within
  * the given folder.
*/
public class ContainerFilter implements Filter
{
  //============ CONSTRUCTORS ============

  public ContainerFilter(Folder folder) throws DataException
  {
    // Holds unique-id strings, not Folder objects, so different instances of the same folder
    // compare equal.
    folders.add(folder.getUniqueId().uniqueString());
  }

  //============ PUBLIC METHODS ============

  /**
    * Tests whether the given object is the filter's folder or one of its sub folders,
    * or a Folderable item whose container is one of these.
  */
  public boolean accept (Object object)
  {
    try
    {
      Folder folder = object instanceof Folder ? (Folder) object : ((Folderable) object).getContainer();
      return accept(folder);
    }
    catch (Exception x)
    {
      return false;
    }
  }

  //============ PRIVATE METHODS ============

  private boolean accept (Folder folder) throws Exception
  {
    if (folder == null)
    {
      return false;
    }

    if (folders.contains(folder.getUniqueId().uniqueString()))
    {
      return true;
    }

    if (! accept(folder.getContainer()))
    {
      return false;
    }

    // Remember accepted sub folders for later lookups
    folders.add(folder.getUniqueId().uniqueString());

    return true;
  }

  //============ PRIVATE DATA ============
  private final Set folders = new HashSet();
}
