/*
 * String-backed key naming an item attribute; importDocument builds one from the text of a dom4j
 * document's root element.
 */
package com.lansadex.content.data;

import com.lansadex.util.StringKey;

import org.dom4j.Document;

public class AttributeKey extends StringKey
{
  //============ CONSTRUCTORS ============

  public AttributeKey(String key)
  {
    super(key);
  }

  //============ PUBLIC STATIC METHODS ============
  public static AttributeKey importDocument(Document document)
  {
    // Takes only the root element's own text, not the text of its child elements.
    return new AttributeKey(document.getRootElement().getText());
  }

  //============ SERIALIZATION ============
  static final long serialVersionUID = -1920592449525393205L;
}
