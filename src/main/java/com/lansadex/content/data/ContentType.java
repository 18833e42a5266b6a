package com.lansadex.content.data;

import com.lansadex.content.data.error.DataException;

/**
 * A named structured type that defines the properties of content items.
 */
public interface ContentType extends StructuredType, Nameable, Siteable, Folderable, Editable
{
  /**
    * Use the primary default property as the place to auto insert the provided content
    * item when editing this content type.
    */
  void setAutoInsertList (ContentItem item, int index) throws DataException;

  /**
    * Indicate that a nested content item (the item parameter) should be set up so
    * that it is automatically inserted into the list property denoted by the relativeTo
    * parameter.
    */
  void setAutoInsertList (ContentItem item, StructuredType.Property relativeTo) throws DataException;

  /**
    * Get the content item that will be auto-inserted into the content designated by
    * the place to insert property.  This may be null.
    */
  ContentItem getAutoInsertItem() throws DataException;


  /**
    * Get the target property for inserting the content item.  This may be null if
    * not designated.
    */
  StructuredType.Property getAutoInsertProperty() throws DataException;


  void setInstructions(String instructions) throws DataException;
  String getInstructions() throws DataException;

  public void setItemNameProperty(ItemNameProperty np) throws DataException;
  public ItemNameProperty getItemNameProperty() throws DataException;

  /**
   * Display name and description of the property that names items.
   */
  public static interface ItemNameProperty
  {
    public String getDisplayName();
    public void setDisplayName(String name);
    public String getDescription();
    public void setDescription(String description);
  }
}
