/*
 * Implements every parse-tree node kind, with ParsenodeImpl as the base and one nested class per
 * kind. Each node holds a span and its own problem list, and subclasses add section, tag or
 * attribute data. Each class's acceptVisitor calls the visit method for its own kind, which gives
 * ParsenodeVisitorBase its double dispatch. emport copies a model node's fields into this node;
 * when the model is of another kind, only the span and problems are copied. toString and
 * dumpString build an indented multi-line dump in which each nesting level adds one DUMP_INDENT.
 */
package com.lansadex.content.template.hpslang.parse;

import com.lansadex.util.Span;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Basic Parsenode implementation.
 *
  */
public class ParsenodeImpl implements Parsenode, Serializable {

  // Parsenode implementation
  public Span getSpan() {
    return this.span;
  }

  public void setSpan(Span span) {
    this.span = span;
  }

  /**
   * Returns the live list, not a copy; Problems.addProblem appends to it directly.
   */
  public List getProblemList() {
    return this.problems;
  }

  /**
   * Base dispatch only; every nested class overrides this to call the visit method for its own
   * kind.
   */
  public void acceptVisitor(ParsenodeVisitor visitor) {
    visitor.visitNode(this);
  }

  /**
   * Any problems already on this node are discarded, and the model's problems are copied into a
   * new list, so later additions to either node do not show up in the other. The problem objects
   * themselves and the span are shared.
   */
  public void emport(Parsenode model) {
    problems = createProblemList();
    problems.addAll(model.getProblemList());

    setSpan(model.getSpan());
  }

  // Factory methods
  private List createProblemList() {
    return new ArrayList();
  }

  public String toString() {
    // The leading newline starts every dumped field on its own line, one level deep.
    return toString("\n"+DUMP_INDENT);
  }

  public String toString(String indent) {
    String fullName = getClass().getName();
    // Keeps what follows the last dot, so a nested class prints as, for example,
    // "ParsenodeImpl$ElementImpl".
    fullName = fullName.substring(fullName.lastIndexOf(".") + 1);
    return fullName+" "+dumpString(indent);
  }
  public String dumpString(String indent) {
    // Subclasses append their own fields after this text.
    String result = null == span ? "(null span)" : span.toString();

    Iterator iter = getProblemList().iterator();

    // The header appears only when there is at least one problem. With two problems and indent
    // "\n. ", the result is "\n. problems:\n. . 0: …\n. . 1: …".
    if (iter.hasNext()) {
      result += indent + "problems:";
      // Only this local copy is deepened; the subclass dumpString that called super keeps its
      // original indent for its own fields.
      indent += DUMP_INDENT;
      for (int i = 0; iter.hasNext(); i += 1) {
        result += indent + i + ": " + iter.next();
      }
    }

    return result;
  }

  //////////////////////////////////////////////////////////////////////////////  
  // Instance attributes
  //////////////////////////////////////////////////////////////////////////////  

  private Span span;
  /**
   * The initializer guarantees that a new node never returns a null problem list.
   */
  private List problems = createProblemList();

  //////////////////////////////////////////////////////////////////////////////  
  // Nested classes
  //////////////////////////////////////////////////////////////////////////////  

  /**
   * Parse tree content node.
   */
  public static class ContentImpl extends ParsenodeImpl implements Content {

    // Content implementation
    public List getSectionList() {
      // Returns the live list; the public field gives the same list to direct callers.
      return this.sectionList;
    }

    public void acceptVisitor(ParsenodeVisitor visitor) {
      visitor.visitContentNode(this);
    }

    // ParsenodeImpl overrides
    public void emport(Parsenode model) {
      super.emport(model);

      // If the model is not a Content, the cast fails and only the span and problems from
      // super.emport remain. Sections are appended after any already present, and the section
      // objects are shared with the model.
      try {
        Content modelContent = (Content) model;

        getSectionList().addAll(modelContent.getSectionList());

      } catch (ClassCastException ex) {
        // model is not a Content: only the common node fields are imported
      }
    }

    public String dumpString(String indent) {
      String result = super.dumpString(indent);

      int count = 0;
      Iterator iter = sectionList.iterator();

      while (iter.hasNext()) {
        // Each section must be a SectionImpl for this cast to succeed; its dump is nested one
        // level deeper under a 0-based index.
        result += indent + "section " + count + ": " +
                ((SectionImpl) iter.next()).toString(indent + DUMP_INDENT);
        count += 1;
      }
      return result;
    }

    //////////////////////////////////////////////////////////////////////////////
    // Instance attributes
    //////////////////////////////////////////////////////////////////////////////
    public List sectionList = new ArrayList();

    /**
     * Each class declares its own serialVersionUID because the value is per class, not inherited.
     */
    static final long serialVersionUID = -7354521947829375917L;
  }

  /**
   * This class is abstract, so only TextImpl and ElementImpl are ever created. Its dispatch serves
   * subclasses that do not override acceptVisitor.
   */
  public static abstract class SectionImpl extends ParsenodeImpl
          implements Section
  {
    //
    // Parsenode implementation
    //
    public void acceptVisitor(ParsenodeVisitor visitor) {
      visitor.visitSectionNode(this);
    }

    static final long serialVersionUID = 4084377613862825638L;
  }

  public static class TextImpl extends SectionImpl
          implements Text
  {
    //
    // Parsenode implementation
    //
    static final long serialVersionUID = 3710112136076496839L;
    /**
     * A text node carries no data beyond the inherited span and problems.
     */
    public void acceptVisitor(ParsenodeVisitor visitor) {
      visitor.visitTextNode(this);
    }
  }

  /**
   * The start and end tag names and spans are stored independently; nothing here checks that they
   * match or that an end tag exists.
   */
  public static class ElementImpl extends SectionImpl implements Element {

    // Element implementation
    public Span getStartTagSpan()
    {
      return this.startTagSpan;
    }

    public void setStartTagSpan(Span span)
    {
      this.startTagSpan = span;
    }

    public String getStartTagName()
    {
      return this.startTagName;
    }

    public void setStartTagName(String startTagName)
    {
      this.startTagName = startTagName;
    }

    public Span getEndTagSpan()
    {
      return this.endTagSpan;
    }

    public void setEndTagSpan(Span span)
    {
      this.endTagSpan = span;
    }

    public String getEndTagName()
    {
      return this.endTagName;
    }

    public void setEndTagName(String endTagName)
    {
      this.endTagName = endTagName;
    }

    public Content getContent()
    {
      return this.content;
    }

    public void setContent(Content content)
    {
      this.content = content;
    }

    public List getAttributeList() {
      return this.attributes;
    }

    // ParsenodeImpl overrides
    public void emport(Parsenode model) {
      super.emport(model);

      try {
        // A non-Element model leaves these fields untouched. The content node is shared by
        // reference with the model, not copied, and the attributes are appended after any already
        // present.
        Element modelElement = (Element) model;

        setStartTagSpan(modelElement.getStartTagSpan());
        setEndTagSpan(modelElement.getEndTagSpan());

        setStartTagName(modelElement.getStartTagName());
        setEndTagName(modelElement.getEndTagName());

        setContent(modelElement.getContent());

        getAttributeList().addAll(modelElement.getAttributeList());

      } catch (ClassCastException ex) {
        // model is not an Element: only the common node fields are imported
      }
    }
    public void acceptVisitor(ParsenodeVisitor visitor) {
      visitor.visitElementNode(this);
    }
    public String dumpString(String indent) {
      String result = super.dumpString(indent);

      // A null name prints as "null" inside the quotes, and a null span prints as "null".
      result += indent + "start tag: \"" + getStartTagName() + "\" " +
              getStartTagSpan();

      int count = 0;
      Iterator iter = getAttributeList().iterator();

      while (iter.hasNext()) {
        result += indent + "attribute " + count + ": " +
                ((AttributeImpl) iter.next()).toString(indent + DUMP_INDENT);
        count += 1;
      }
      // Content is optional, and a non-null content must be a ContentImpl for the dump to succeed.
      result += indent + "content: " +
              ( (null == content) ? "null" :
                      ((ContentImpl) content).toString(indent + DUMP_INDENT));

      result += indent + "end tag: \"" + getEndTagName() + "\" " +
              getEndTagSpan();

      return result;
    }
    /**
     * Uses the attribute's position in this element's list, found with indexOf and its equals
     * test; an attribute not in the list gives "[attribute -1]".
     */
    protected String attributeReference(Attribute attr) {
      return attr == null ? "null" : "[attribute " + attributes.indexOf(attr) + "]";
    }

    //////////////////////////////////////////////////////////////////////////////  
    // Instance attributes
    //////////////////////////////////////////////////////////////////////////////  
    private Span startTagSpan;
    private String startTagName;
    private Span endTagSpan;
    private String endTagName;
    private List attributes = new ArrayList();
    private Content content;

    static final long serialVersionUID = -6857381438893687355L;
  }

  /**
   * Holds the same data as ElementImpl; only dispatch differs, and the base visitor falls back to
   * visitElementNode.
   */
  public static class UnrecognizedElementImpl extends ElementImpl
          implements UnrecognizedElement
  {
    //
    // Parsenode implementation
    //
    static final long serialVersionUID = 7113177281401644259L;
    public void acceptVisitor(ParsenodeVisitor visitor) {
      visitor.visitUnrecognizedElementNode(this);
    }
  }

  /**
   * The attribute value is kept both as its source string and as a processed object, which are set
   * independently.
   */
  public static class AttributeImpl extends ParsenodeImpl implements Attribute {

    // Attribute implementation
    public Span getAttributeNameSpan()
    {
      return this.attributeNameSpan;
    }

    public void setAttributeNameSpan(Span span)
    {
      this.attributeNameSpan = span;
    }

    public String getAttributeName()
    {
      return this.attributeName;
    }

    public void setAttributeName(String attributeName)
    {
      this.attributeName = attributeName;
    }

    public Span getAttributeValueSpan()
    {
      return this.attributeValueSpan;
    }
    public void setAttributeValueSpan(Span span) {
      this.attributeValueSpan = span;
    }
    public String getAttributeValueString() {
      return this.attributeValueString;
    }
    public void setAttributeValueString(String str) {
      this.attributeValueString = str;
    }

    public Object getAttributeValue() {
      return this.attributeValue;
    }
    public void setAttributeValue(Object object) {
      this.attributeValue = object;
    }


    // ParsenodeImpl overrides
    public void emport(Parsenode model) {
      super.emport(model);

      try {
        // If the model is not an Attribute, only the span and problems are imported; otherwise all
        // five fields are copied by reference.
        Attribute modelAttribute = (Attribute) model;

        setAttributeNameSpan(modelAttribute.getAttributeNameSpan());
        setAttributeName(modelAttribute.getAttributeName());

        setAttributeValueSpan(modelAttribute.getAttributeValueSpan());
        setAttributeValueString(modelAttribute.getAttributeValueString());
        setAttributeValue(modelAttribute.getAttributeValue());

      } catch (ClassCastException ex) {
        // model is not an Attribute: only the common node fields are imported
      }
    }
    public String dumpString(String indent) {
      String result = super.dumpString(indent);

      result += indent + "name: \"" + getAttributeName() + "\" " +
              getAttributeNameSpan();
      // Only the string form of the value is dumped, not the processed object.
      result += indent + "value: \"" + getAttributeValueString() + "\" " +
              getAttributeValueSpan();

      return result;
    }

    //
    // ParsenodeImpl overrides
    //
    public void acceptVisitor(ParsenodeVisitor visitor) {
      visitor.visitAttributeNode(this);
    }

    //////////////////////////////////////////////////////////////////////////////  
    // Instance attributes
    //////////////////////////////////////////////////////////////////////////////  
    private Span attributeNameSpan;
    private String attributeName;
    private Span attributeValueSpan;
    private String attributeValueString;
    private Object attributeValue;
    static final long serialVersionUID = 4431465710951324760L;
  }

  /**
   * Unrecognized parsetree attribute.
   */
  public static class UnrecognizedAttributeImpl extends AttributeImpl
          implements UnrecognizedAttribute
  {
    //
    // ParsenodeImpl overrides
    static final long serialVersionUID = 2651706032427088494L;

    /**
     * ParsenodeVisitorBase forwards this to visitAttributeNode unless a subclass overrides it.
     */
    public void acceptVisitor(ParsenodeVisitor visitor) {
      visitor.visitUnrecognizedAttributeNode(this);
    }

  }

  
  
  //////////////////////////////////////////////////////////////////////////////  
  // Constants
  //////////////////////////////////////////////////////////////////////////////  
  protected static final String DUMP_INDENT = ". ";

  /**
   * The fixed serial version keeps serialized nodes readable after recompilation, as long as the
   * fields stay compatible.
   */
  static final long serialVersionUID = -8751791101316900253L;
  
}
