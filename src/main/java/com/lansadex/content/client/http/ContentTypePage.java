/*
 * Carries the values a content type editor view shows, as a page object whose package-private
 * fields are set directly by classes in this package and read through public getters. The getters
 * return the stored objects themselves, so a caller that changes a returned list changes the
 * page's list.
 */
package com.lansadex.content.client.http;

import com.lansadex.jscontrols.form.JSRichTextControl;

import java.util.ArrayList;
import java.util.List;

public class ContentTypePage extends EditorPage
{
  ContentTypePage(String label)
  {
    super(label);
  }

  ContentTypePage(ContentTypeClient client)
  {
    super(client);
  }

  public String getPath()
  {
    return path;
  }

  public String getTypeId()
  {
    return typeId;
  }

  public String getName()
  {
    return name;
  }

  public String getContainerId()
  {
    return containerId;
  }

  public List getPropertyList()
  {
    return propertyList;
  }

  public boolean permitHidden()
  {
    return permitHidden;
  }

  public String getTemplateName()
  {
    return templateName;
  }

  public String getTemplateId()
  {
    return templateId;
  }

  public boolean isPublishable()
  {
    return publishable;
  }

  // Auto-insert support.
  public String getAutoInsertItemName()
  {
    return autoInsertItemName;
  }

  public String getAutoInsertItemId()
  {
    return autoInsertItemId;
  }

  public int getAutoInsertPropertyIndex()
  {
    return autoInsertPropertyIndex;
  }

  public ArrayList getAutoInsertListProperties()
  {
    return autoInsertListProperties;
  }

  public JSRichTextControl getInstructionsRTC()
  {
    return instructionsRTC;
  }

  public List getPortalDocIdentifiers()
  {
    return portalDocIdentifiers;
  }

  public String getSelectedPortalDocIdentifier()
  {
    return selectedPortalDocIdentifier;
  }

  /**
   * Text fields start empty rather than null. The property and portal document lists and the
   * instructions control start as null, so readers must check them before use.
   */
  String path = "";
  String typeId = "";
  String name = "";
  String containerId = "";
  List propertyList = null;
  boolean permitHidden = false;
  String templateName = "";
  String templateId = "";
  boolean publishable = false;
  String autoInsertItemId = "";
  String autoInsertItemName = "";
  int autoInsertPropertyIndex = 0;
  /**
   * Unlike the other lists, this one starts as an empty list, so it can be iterated without a null
   * check even if it was never filled.
   */
  ArrayList autoInsertListProperties = new ArrayList();
  JSRichTextControl instructionsRTC = null;
  List portalDocIdentifiers = null;
  /**
   * Starts as null rather than empty, unlike the other string fields.
   */
  String selectedPortalDocIdentifier = null;

  /**
   * Upper limit on a type name's length; nothing in this class checks a name against it.
   */
  public static final int MAX_TYPE_NAME = 30;
}
