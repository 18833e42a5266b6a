/*
 * Holds what the property editor view renders for one content type property.
 * ContentTypePropertyClient.updatePage creates an instance (the enum variant for selection-list
 * properties), copies the working property's values into these package-private fields, and the
 * view reads them through the getters.
 */
package com.lansadex.content.client.http;

import com.lansadex.jscontrols.form.JSRichTextControl;

public class ContentTypePropertyPage extends PortalPage
{
  ContentTypePropertyPage(String label)
  {
    super(label);
  }

  ContentTypePropertyPage(ContentTypePropertyClient client)
  {
    super(client);
  }

  public String getContainerId()
  {
    return containerId;
  }

  public boolean amEditing()
  {
    return amEditing;
  }

  public boolean isNew()
  {
    return isNew;
  }

  public String getName()
  {
    return name;
  }

  public String getDisplayName()
  {
    return displayName;
  }

  public int getTypeId()
  {
    return typeId;
  }

  public CIEditorUiHelper.PropertyUiItem getDefaultValue()
  {
    return defaultValue;
  }

  public boolean isRequiredToPublish()
  {
    return isRequiredToPublish;
  }

  public boolean isRequiredToCheckIn()
  {
    return isRequiredToCheckIn;
  }

  public JSRichTextControl getDescriptionRTC()
  {
    return descriptionRTC;
  }

  public int getMaxLength()
  {
    return maxLength;
  }

  public boolean isRichText()
  {
    return isRichText;
  }

  public boolean isItemNameProperty()
  {
    return isItemNameProperty;
  }

  /**
   * Returns the comma-separated id list built by ContentTypePropertyClient.getPropertyIdsString;
   * it stays empty when the property cannot be mapped.
   */
  public String getAvailablePortalPropertyIds()
  {
    return mappablePortalPropertyIds;
  }

  public String getMappedPortalPropertyId()
  {
    return mappedPortalPropertyId;
  }

  public String getMappedPortalPropertyName()
  {
    return mappedPortalPropertyName;
  }

  public int getMappedPortalPropertyType()
  {
    return mappedPortalPropertyType;
  }

  public boolean canMapToPortalProperty()
  {
    return canMapToPortalProperty;
  }

  public boolean allowToSetAsCardProperty()
  {
    return allowToSetAsCardProp;
  }

  /**
   * The client overwrites this flag on every updatePage with the editor's editing state.
   */
  boolean amEditing = true;
  boolean isNew = false;
  String name = "";
  String displayName = "";
  /**
   * Set to 8 for selection-list properties; otherwise it is the id ContentTypeClient.getPropertyId
   * gives for the property's type key.
   */
  int typeId;
  CIEditorUiHelper.PropertyUiItem defaultValue;
  boolean isRequiredToPublish = false;
  boolean isRequiredToCheckIn = false;
  JSRichTextControl descriptionRTC;
  int maxLength = 0;
  /**
   * Starts true; updatePage replaces it with the property's own flag.
   */
  boolean isRichText = true;
  boolean isItemNameProperty = false;
  String containerId;

  /**
   * The mapped fields keep these empty or zero values unless the property can be mapped and its
   * stored portal id resolves to a known portal property.
   */
  String mappablePortalPropertyIds = "";
  String mappedPortalPropertyId = "";
  String mappedPortalPropertyName = "";
  int mappedPortalPropertyType = 0;
  boolean canMapToPortalProperty = false;
  boolean allowToSetAsCardProp = false;
}
