package com.lansadex.content.template.hpslang.parse;

import com.lansadex.util.Span;

import java.util.List;

/**
 * Parse tree node for template markup language.
 *
  */
public interface Parsenode {
  // Node interfaces

  public interface Content extends Parsenode {
    /**
     * @return    list of Section items
     */
    List getSectionList();
  }

  public interface Section extends Parsenode {
  }

  public interface Element extends Section {
    Span getStartTagSpan();
    /**
     * The start tag span covers only the start tag, while getSpan covers the whole node.
     */
    void setStartTagSpan(Span span);

    String getStartTagName();
    void setStartTagName(String name);

    /**
     * This can be null, as for a tag with no separate end tag.
     */
    Span getEndTagSpan();
    void setEndTagSpan(Span span);

    String getEndTagName();
    void setEndTagName(String name);

    /**
     * @return    list of Attribute items
     */
    List getAttributeList();

    Content getContent();
    void setContent(Content content);

  }

  // Interface for element from unrecognized tag name.
  // The tag name is preserved as the start tag name, and the content nodes (if any)
  // are preserved as they would be for a normal Element.
  public interface UnrecognizedElement extends Element {
  }

  public interface Text extends Section {
  }

  public interface Attribute extends Parsenode {
    Span getAttributeNameSpan();
    void setAttributeNameSpan(Span span);

    String getAttributeName();
    void setAttributeName(String name);

    Span getAttributeValueSpan();
    void setAttributeValueSpan(Span span);

    String getAttributeValueString();
    void setAttributeValueString(String str);

    /**
     * @return    processed attribute value object
     */
    Object getAttributeValue();
    void setAttributeValue(Object object);
  }

  // Interface for attribute with unrecognized name.
  // The attribute name is preserved as the attribute name, and the value is preserved
  // as both its string and translated-object forms.
  public interface UnrecognizedAttribute extends Attribute {
  }


  // Other methods

  Span getSpan();
  void setSpan(Span span);

  /**
   * @return    list of problems associated with this Parsenode
   */
  List getProblemList();

  /**
   * Each implementation dispatches to the visit method for its most specific type.
   */
  void acceptVisitor(ParsenodeVisitor visitor);

  /**
   * Import a parse tree node into an empty node of the right type.
   * @param model    node to import
   */
  void emport(Parsenode model);


  // Constants
  String WARNING_KEY_PREFIX = "Parsenode.warning.";
  String ERROR_KEY_PREFIX = "Parsenode.error.";
  String ERROR_SYNTAX = ERROR_KEY_PREFIX+"syntax";

  //
  // Field separator for message arguments is the Unicode Information Separator One,
  // which is intended specifically for this purpose, and (hopefully) having semantic
  // meaning in none of the natural languages.
  //
  char FIELD_SEPARATOR = 0x1f;



}
