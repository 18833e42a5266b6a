/*
 * Identifies one property of a content item by the item and an index, so it can serve as a key in
 * hashed collections. Equality compares the index and the item ids through equalIds. The hash
 * comes from the item's unique id string with the index appended. Data-layer errors surface as
 * ContentRuntimeException.
 */
package com.lansadex.content.publish.base;

import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.error.DataException;

public class PropertyReference
{

  public PropertyReference(ContentItem item, int propertyIndex)
  {
    contentItem = item;
    this.propertyIndex = propertyIndex;
  }

  public ContentItem getContentItem()
  {
    return contentItem;
  }

  public int getPropertyIndex()
  {
    return propertyIndex;
  }

  public int hashCode()
  {
    try
    {
      // With unique string "abc" and index 2, this hashes "abc2". Distinct references can share a
      // hash, for example id "a1" with index 2 and id "a" with index 12, but equals still tells
      // them apart.
      return (new StringBuffer()).append(contentItem.getUniqueId().uniqueString()).append(propertyIndex).toString().hashCode();
    }
    catch(DataException e)
    {
      throw new ContentRuntimeException((new StringBuffer()).append("Unexpected database exception ").append(e).toString());
    }
  }

  public boolean equals(Object obj)
  {
    boolean result;
    try
    {
      // An object that is not a PropertyReference fails this cast, and the catch below turns that
      // into false.
      PropertyReference other = (PropertyReference)obj;
      result = other.propertyIndex == propertyIndex && other.contentItem.equalIds(contentItem);
    }
    catch(ClassCastException e)
    {
      result = false;
    }
    catch(DataException e)
    {
      throw new ContentRuntimeException((new StringBuffer()).append("Unexpected database exception ").append(e).toString());
    }
    return result;
  }

  public String toString()
  {
    try
    {
      return (new StringBuffer()).append("PropertyReference{ itemId=").append(contentItem.getUniqueId().uniqueString()).append(", propIndex=").append(propertyIndex).append(" }").toString();
    }
    catch(DataException e)
    {
      throw new ContentRuntimeException((new StringBuffer()).append("Unexpected database exception ").append(e).toString());
    }
  }

  /**
   * These fields are not final; changing them while the reference sits in a hashed collection
   * changes its hash, so the entry can no longer be found.
   */
  ContentItem contentItem;
  int propertyIndex;
}
