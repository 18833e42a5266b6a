package com.lansadex.content.data;

/**
 * The attribute keys the content system knows. The key strings are stored, so renaming one breaks
 * existing data.
 */
public class AttributeKeys
{
  /**
    * Key for default family design.  This value indicates the default design
    * used in a rendition of an item of this type.
    */
  public static final AttributeKey DEFAULT_FAMILY = new AttributeKey("DEFAULT_FAMILY");

  /** 
    * Key for publication target.  This value (String) identifies the portal publication
    * target associated with a content item.
    */
	public static final AttributeKey PUBLISHING_TARGET = new AttributeKey("PUBLISHING_TARGET");

  /** Key for related items.  This value identifies a list of other items in the system
    * that are related to this item.
    */
  public static final AttributeKey RELATED_ITEMS = new AttributeKey("RELATED_ITEMS");

  /**
    * Key for the default indexing language.  This token, if present, should be a
    * 2 character string identifying an ISO language code.
    */
  public static final AttributeKey INDEX_LANG = new AttributeKey("INDEX_LANG");

  /**
    * Key for the inherit workflow flag.  This attribute specifies that an item should
    * inherit workflow settings from its container.
    */
	public static final AttributeKey INHERIT_WORKFLOW = new AttributeKey("INHERIT_WORKFLOW");

  /**
    * Key for the workflow publishable flag.  This attribute can be set on a folder to 
    * indicate that its children are publishable.
    */
  public static final AttributeKey WORKFLOW_PUBLISHABLE = new AttributeKey("WORKFLOW_PUBLISHABLE");

  /**
    * Key for the file collaboration document ID.  This attribute tracks the ID of the
    * collaboration document associated with the item.
    */
  public static final AttributeKey COLLAB_DOC_ID = new AttributeKey("COLLAB_DOC_ID");

  /**
    * Key for collaboration path binding.
    */
  public static final AttributeKey COLLAB_BIND_PATH = new AttributeKey("COLLAB_BIND_PATH");

  /**
    * Key for remotable portlet settings.
    */
  public static final AttributeKey PORTLET_SETTINGS = new AttributeKey("PORTLET_SETTINGS");

  /**
    * Key for identifying this item as coming from the portal.  This attribute is set to
    * a portal id.
    */
  public static final AttributeKey PORTAL_DOC_IDENTIFIER = new AttributeKey("PORTAL_DOC_IDENTIFIER");
  
  /**
    * A max length allowed of the value of a text property.  This value is available as an 
    * attribute on the ContentItem.
    * 
    * @see com.lansadex.content.data.ContentItem
    */
  public static final AttributeKey TEXT_PROP_MAX_LENGTH = new AttributeKey("TEXT_PROP_MAX_LENGTH");  
  
  /**
   * Attribute that indicates whether or not a property is required. This value is available
   * as an attribute on the ContentItem.
   * 
   * @see com.lansadex.content.data.ContentItem
   */
  public static final AttributeKey TEXT_PROP_REQUIRED = new AttributeKey("TEXT_PROP_REQUIRED");

  /**
   * Attribute that holds the content item notes
   */
  public static final AttributeKey CONTENT_ITEM_NOTES = new AttributeKey("CONTENT_ITEM_NOTES");
}
