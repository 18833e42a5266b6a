/*
 * Holds the editor settings kept for one portlet configuration: community customization comments,
 * a security folder, a workflow folder, and an ordered list of object groups, each holding portlet
 * objects that wrap a Folderable with comments and an inline-editing flag. Cloning makes new group
 * and object lists at each level, so a copy can be reordered or trimmed without touching the
 * original. The wrapped Folderables and the two folders are still shared, because PortletObject
 * relies on the shallow Object.clone. When a group is deserialized, it registers a validation
 * callback that drops any entry whose wrapped object came back null.
 */
package com.lansadex.content.app;

import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.ContentSystem;
import com.lansadex.content.StringResource;
import com.lansadex.content.app.directory.DirectoryCategory;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Folderable;
import com.lansadex.content.data.Nameable;
import com.lansadex.content.data.Unique;
import com.lansadex.content.data.error.DataException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectInputValidation;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PortletEditorConfiguration implements Serializable, Cloneable
{

  public PortletEditorConfiguration()
  {
    // Starts with localized default comments and an empty group list; the capacity of 5 only sizes
    // the initial array.
    communityCustomizationComments = StringResource.get("CommunityPortletLabel");
    objectGroups = new ArrayList(5);
  }

  public Object clone()
  {
    PortletEditorConfiguration newConfig;
    try
    {
      newConfig = (PortletEditorConfiguration)super.clone();
    }
    catch (CloneNotSupportedException e)
    {
      throw new ContentRuntimeException("com.lansadex.content.client.http.content_gadget.PortletEditorConfiguration.clone(): Unexpected CloneNotSupportedException");
    }

    // A fresh list filled with cloned groups keeps adds, removes and reorders on the copy from
    // reaching the original's groups.
    newConfig.objectGroups = new ArrayList(objectGroups.size());
    Iterator iter = objectGroups.iterator();
    while(iter.hasNext())
      newConfig.objectGroups.add(((ObjectGroup) iter.next()).clone());
    return newConfig;
  }

  public String getCommunityCustomizationComments()
  {
    return communityCustomizationComments;
  }

  public void setCommunityCustomizationComments(String comments)
  {
    this.communityCustomizationComments = comments;
  }

  /**
   * Inquires the security folder associated with the portlet.
   *
   * @see Folder
   * @return the security folder or null if none has been set
   */
  public Folder getSecurityFolder()
  {
    return securityFolder;
  }

  /**
   * Sets the security folder associated with this portlet.
   *
   * @param o the security Folder.
   * @see Folder
   */
  public void setSecurityFolder(Folder o)
  {
    securityFolder = o;
  }

  /**
   * Inquires the workflow folder associated with the portlet.
   *
   * @see Folder
   * @return the workflow folder or null if none has been set
   */
  public Folder getWorkflowFolder()
  {
    return workflowFolder;
  }

  /**
   * Sets the workflow folder associated with this portlet.
   *
   * @param o the workflow Folder.
   * @see Folder
   */
  public void setWorkflowFolder(Folder o)
  {
    workflowFolder = o;
  }

  /**
   * Returns the live list rather than a copy, so callers add, remove and reorder groups by
   * changing it directly.
   */
  public List getObjectGroups()
  {
    return this.objectGroups;
  }

  public PortletObject getPortletObject(int groupIndex, int objectIndex)
  {
    // Invalid indexes surface as IndexOutOfBoundsException from List.get; there is no range check
    // here.
    ObjectGroup objectGroup = (ObjectGroup)objectGroups.get(groupIndex);
    return (PortletObject)objectGroup.getPortletObjects().get(objectIndex);
  }

  public PortletObject getPortletObject(int groupIndex, String objectId)
  {
    ObjectGroup objectGroup = (ObjectGroup)objectGroups.get(groupIndex);
    // Linear search over one group, comparing each entry's unique id string with objectId; null
    // means no entry in that group matched.
    Iterator objectIter = objectGroup.portletObjects.iterator();
    while(objectIter.hasNext())
    {
      PortletObject object = (PortletObject)objectIter.next();
      if (object.getUniqueId().equals(objectId))
        return object;
    }
    return null;
  }

  public boolean containsPortletObject(Folderable object)
  {
    // Scans every group, so a Folderable present in any group counts as present; this lets callers
    // avoid adding the same object twice across groups.
    Iterator groupIter = objectGroups.iterator();
    while(groupIter.hasNext())
    {
      ObjectGroup group = (ObjectGroup)groupIter.next();
      Iterator objectIter = group.portletObjects.iterator();
      while (objectIter.hasNext())
      {
        PortletObject portletObject = (PortletObject)objectIter.next();
        // Matching uses equals on the wrapped objects, not a comparison of unique ids.
        if (portletObject.object.equals(object))
          return true;
      }
    }
    return false;
  }

  public static class ObjectGroup implements Serializable, Cloneable, ObjectInputValidation
  {

    public ObjectGroup(String name)
    {
      this.name     = name;
      comments      = StringResource.get("CreateGadgetPortletObjectsDesc");
      // The name comes from the caller, but the comments always start from the same localized
      // resource string.
      portletObjects = new ArrayList(5);
    }

    public Object clone()
    {
      ObjectGroup newGroup;
      try
      {
        newGroup = (ObjectGroup)super.clone();
      }
      catch (CloneNotSupportedException e)
      {
        throw new ContentRuntimeException("com.lansadex.content.client.http.content_gadget.PortletEditorConfiguration.ObjectGroup.clone(): Unexpected CloneNotSupportedException");
      }

      // Same per-level copy as the outer clone: a new list of cloned PortletObjects, so edits to
      // one group's order do not show in the other.
      newGroup.portletObjects = new ArrayList(portletObjects.size());
      Iterator iter = portletObjects.iterator();
      while(iter.hasNext())
        newGroup.portletObjects.add(((PortletObject) iter.next()).clone());
      return newGroup;
    }

    /**
     * Runs after the whole object graph has been read. It removes entries whose wrapped object is
     * null, using Iterator.remove so the list can shrink during iteration without a
     * ConcurrentModificationException.
     */
    public void validateObject()
    {
      Iterator iter = portletObjects.iterator();
      while(iter.hasNext())
      {
        PortletObject po = (PortletObject)iter.next();
        if (po.getObject() == null)
        {
          iter.remove();
        }
      }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
      // The callback must be registered while this object is being read; priority 0 sets its order
      // among other registered validations.
      in.registerValidation(this, 0);
      in.defaultReadObject();
    }

    public void addPortletObject(Folderable o, String comments)
    {
      // No duplicate check is made here, so callers that need uniqueness test
      // containsPortletObject first.
      PortletObject object = new PortletObject(o, comments);
      portletObjects.add(object);
    }

    public String getName()
    {
      return name;
    }

    public void setName(String name)
    {
      this.name = name;
    }

    public String getComments()
    {
      return comments;
    }

    public void setComments(String comments)
    {
      this.comments = comments;
    }

    public List getPortletObjects()
    {
      return portletObjects;
    }

    private String	name;
    private String	comments;
    private List        portletObjects;
    static final long serialVersionUID = -931998564127028802l;
  }

  public static class PortletObject implements Serializable, Cloneable
  {
    public PortletObject(Folderable o, String comments)
    {
      this.object   = o;
      this.comments = comments;
    }

    public Object clone()
    {
      try
      {
        // Shallow copy: the clone shares the same Folderable instance and comments string.
        return super.clone();
      }
      catch (CloneNotSupportedException e)
      {
        throw new ContentRuntimeException("com.lansadex.content.client.http.content_gadget.PortletEditorConfiguration.PortletObject.clone(): Unexpected CloneNotSupportedException");
      }
    }

    public Folderable getObject()
    {
      return object;
    }

    public void setObject(Folderable o)
    {
      object = o;
    }

    public String getName()
    {
      try
      {
        // Assumes the wrapped object is Nameable. A DataException is printed to the content error
        // stream and yields null instead of propagating.
        return ((Nameable)object).getName();
      }
      catch (DataException e)
      {
        e.printStackTrace(ContentSystem.err);
        return null;
      }
    }

    public String getUniqueId()
    {
      try
      {
        // Same handling as getName, but it casts to Unique and returns the id's string form.
        return ((Unique)object).getUniqueId().uniqueString();
      }
      catch (DataException e)
      {
        e.printStackTrace(ContentSystem.err);
        return null;
      }
    }


    public String getComments()
    {
      return comments;
    }

    public void setComments(String comments)
    {
      this.comments = comments;
    }

    public boolean editInline()
    {
      return editInline;
    }

    public void setEditInline(boolean editInline)
    {
      // Only true is restricted: enabling inline editing on anything other than a ContentItem
      // throws. Setting false is always accepted.
      if (editInline && !(object instanceof ContentItem))
        throw new ContentRuntimeException("Inline editing only supported for Content Items in this release");
      this.editInline = editInline;
    }

    public int getDirectoryCategory()
    {
      return DirectoryCategory.getCategory(object);
    }

    private Folderable  	object;
    private String		comments;
    private boolean		editInline = false;
    static final long serialVersionUID = -4991732684105208618l;
  }

  private String                communityCustomizationComments;
  /**
   * Both folders stay null until a setter assigns them; the getters report null as "not set".
   */
  private Folder		securityFolder = null;
  private Folder		workflowFolder = null;
  private List                  objectGroups;

  /**
   * A fixed UID keeps previously serialized configurations readable; changing it makes stored
   * instances fail to deserialize.
   */
  static final long serialVersionUID = -8832655993945686899L;
}
