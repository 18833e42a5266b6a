/*
 * Turns generic parsed template elements and attributes into HPS-specific node types. The
 * constructor fetches an HpsnodeFactory, registers inner specializer classes by element name and
 * by attribute-and-element name in a mapped factory, and chains the generic, mapped and
 * unrecognized factories inside a sequential factory, which both public lookups delegate to.
 * Element specializers create replacement nodes from the node factory and send each attribute back
 * through this factory's lookup. They attach the resulting HPS attributes to the element's expr,
 * format, path or var role and report missing or conflicting roles through Problems. The node
 * factory and the cached Class objects are static and shared by all instances, and the constructor
 * must run before any specializer asks for the node factory.
 */
package com.lansadex.content.template.hpslang.parse;

import com.lansadex.content.ContentSystem;
import com.lansadex.content.ImplementationManager;
import com.lansadex.content.template.hpslang.parse.Hpsnode.ExprAttribute;
import com.lansadex.content.template.hpslang.parse.Hpsnode.ExprCarrier;
import com.lansadex.content.template.hpslang.parse.Hpsnode.ForeachElement;
import com.lansadex.content.template.hpslang.parse.Hpsnode.FormatAttribute;
import com.lansadex.content.template.hpslang.parse.Hpsnode.FormatCarrier;
import com.lansadex.content.template.hpslang.parse.Hpsnode.PathAttribute;
import com.lansadex.content.template.hpslang.parse.Hpsnode.PathCarrier;
import com.lansadex.content.template.hpslang.parse.Hpsnode.VarAttribute;
import com.lansadex.content.template.hpslang.parse.Hpsnode.VarCarrier;
import com.lansadex.content.template.hpslang.parse.Parsenode.Attribute;
import com.lansadex.content.template.hpslang.parse.Parsenode.Element;

/**
 * This class creates element and attribute specializers for HPS nodes.  This factory
 * is a container for other factories.
 *
 * @see ElementSpecializer
 * @see AttributeSpecializer
 * @see HpsnodeFactory
 */
public class HpsSpecializerFactory implements SpecializerFactory
{
  /**
   * Static, so every instance shares it, and each construction overwrites it with a freshly
   * looked-up implementation. If the lookup throws an Exception, the error is printed and the
   * field keeps its previous value, which is null if no earlier construction succeeded.
   */
  private static HpsnodeFactory nodeFactory = null;

  /**
   * Map with specializers for HPS elements and attributes
   */
  private MappedSpecializerFactory mappedFactory;

  /**
   * Factory for generic element specializers
   */
  private GenericSpecializerFactory genericFactory;

  /**
   * Factory for unrecognized element specializers
   */
  private UnrecognizedSpecializerFactory unrecognizedFactory;

  /**
   * Factory consisting of all three of the above, searched sequentially 
   */
  private SequentialSpecializerFactory sequentialFactory;

  //--- code to load specializer classes lazily --------------------

  static Class valueElementSpecializerClass = null;
  /**
   * Each of these Class fields, like the one above, stays null until the constructor first needs
   * it. The conditional expressions in the constructor then resolve it once through classForName
   * and reuse the cached Class on later mappings and later constructions.
   */
  static Class exprAttributeSpecializerClass = null;
  static Class formatAttributeSpecializerClass = null;
  static Class ignorableAttributeSpecializerClass = null;
  static Class itemInsertElementSpecializerClass = null;
  static Class pathAttributeSpecializerClass = null;
  static Class templateIncludeElementSpecializerClass = null;
  static Class conditionalElementSpecializerClass = null;
  static Class collectionIteratorElementSpecializerClass = null;
  static Class varAttributeSpecializerClass = null;
  static Class hpsnodeFactoryClass = null;

  //--- constructors -----------------------------------------------

  public HpsSpecializerFactory()
  {
    // Save the node factory instance for later use by specializers
    try
    { nodeFactory = (HpsnodeFactory)ImplementationManager.
        getImplementationFor(
          hpsnodeFactoryClass == null ?
              (hpsnodeFactoryClass = classForName("com.lansadex.content.template.hpslang.parse.HpsnodeFactory")) :
                hpsnodeFactoryClass);
    }
    catch (Exception e)
    { ContentSystem.err.println("HpsSpecializerFactory: failed to get HpsnodeFactory implementation: " + e);
    }

    // Holds every HPS-specific mapping: element name to element specializer class, and attribute
    // name on a given element name to attribute specializer class.
    mappedFactory = new MappedSpecializerFactory();

    // The specializer classes are non-static inner classes, so constructing one reflectively needs
    // the enclosing HpsSpecializerFactory. This one-element array supplies this instance with
    // every mapping.
    Object[] parms = new Object[1];
    parms[0] = this;

    // --- <AutoMappings> ---
    mappedFactory.addElementMapping("value",
        valueElementSpecializerClass == null ?
        (valueElementSpecializerClass = classForName("com.lansadex.content.template.hpslang.parse.HpsSpecializerFactory$ValueElementSpecializer"))
            : valueElementSpecializerClass,
        parms);
    // An attribute's specializer depends on the element it appears on. On value, both property and
    // expr map to ExprAttributeSpecializer, so they are interchangeable spellings of the one expr
    // role.
    mappedFactory.addAttributeMapping("property", "value",
        exprAttributeSpecializerClass == null ?
          (exprAttributeSpecializerClass = classForName("com.lansadex.content.template.hpslang.parse.HpsSpecializerFactory$ExprAttributeSpecializer"))
            : exprAttributeSpecializerClass,
        parms);
    mappedFactory.addAttributeMapping("expr", "value",
          exprAttributeSpecializerClass == null ?
            (exprAttributeSpecializerClass = classForName("com.lansadex.content.template.hpslang.parse.HpsSpecializerFactory$ExprAttributeSpecializer"))
            : exprAttributeSpecializerClass,
          parms);
    mappedFactory.addAttributeMapping("format", "value",
          formatAttributeSpecializerClass == null ?
            (formatAttributeSpecializerClass = classForName("com.lansadex.content.template.hpslang.parse.HpsSpecializerFactory$FormatAttributeSpecializer"))
            : formatAttributeSpecializerClass,
          parms);
    // tag_handling on value maps to the specializer that returns null, which drops the attribute
    // instead of replacing it.
    mappedFactory.addAttributeMapping("tag_handling", "value",
          ignorableAttributeSpecializerClass == null ?
            (ignorableAttributeSpecializerClass = classForName("com.lansadex.content.template.hpslang.parse.HpsSpecializerFactory$IgnorableAttributeSpecializer"))
            : ignorableAttributeSpecializerClass,
          parms);
    mappedFactory.addElementMapping("insert",
          itemInsertElementSpecializerClass == null ?
            (itemInsertElementSpecializerClass = classForName("com.lansadex.content.template.hpslang.parse.HpsSpecializerFactory$ItemInsertElementSpecializer"))
            : itemInsertElementSpecializerClass,
          parms);
    mappedFactory.addAttributeMapping("property", "insert",
          exprAttributeSpecializerClass == null ?
            (exprAttributeSpecializerClass = classForName("com.lansadex.content.template.hpslang.parse.HpsSpecializerFactory$ExprAttributeSpecializer"))
            : exprAttributeSpecializerClass,
          parms);
    mappedFactory.addAttributeMapping("expr", "insert",
          exprAttributeSpecializerClass == null ?
            (exprAttributeSpecializerClass = classForName("com.lansadex.content.template.hpslang.parse.HpsSpecializerFactory$ExprAttributeSpecializer"))
            : exprAttributeSpecializerClass,
          parms);
    // On insert, property, expr and itemexpr all yield an ExprAttribute, while path and itempath
    // below yield a PathAttribute. checkRolesSatisfied later flags an insert that ends up with
    // both kinds or neither.
    mappedFactory.addAttributeMapping("itemexpr", "insert",
          exprAttributeSpecializerClass == null ?
            (exprAttributeSpecializerClass = classForName("com.lansadex.content.template.hpslang.parse.HpsSpecializerFactory$ExprAttributeSpecializer"))
            : exprAttributeSpecializerClass,
          parms);
    mappedFactory.addAttributeMapping("path", "insert",
          pathAttributeSpecializerClass == null ?
            (pathAttributeSpecializerClass = classForName("com.lansadex.content.template.hpslang.parse.HpsSpecializerFactory$PathAttributeSpecializer"))
            : pathAttributeSpecializerClass,
          parms);
    mappedFactory.addAttributeMapping("itempath", "insert",
          pathAttributeSpecializerClass == null ?
            (pathAttributeSpecializerClass = classForName("com.lansadex.content.template.hpslang.parse.HpsSpecializerFactory$PathAttributeSpecializer"))
            : pathAttributeSpecializerClass,
          parms);
    mappedFactory.addElementMapping("include",
          templateIncludeElementSpecializerClass == null ?
            (templateIncludeElementSpecializerClass = classForName("com.lansadex.content.template.hpslang.parse.HpsSpecializerFactory$TemplateIncludeElementSpecializer"))
            : templateIncludeElementSpecializerClass,
          parms);
    // On include, template, templatepath and path all fill the single path role, so giving more
    // than one produces a duplicate-attribute warning from checkForRole.
    mappedFactory.addAttributeMapping("template", "include",
          pathAttributeSpecializerClass == null ?
            (pathAttributeSpecializerClass = classForName("com.lansadex.content.template.hpslang.parse.HpsSpecializerFactory$PathAttributeSpecializer"))
            : pathAttributeSpecializerClass,
          parms);
    mappedFactory.addAttributeMapping("templatepath", "include",
          pathAttributeSpecializerClass == null ?
            (pathAttributeSpecializerClass = classForName("com.lansadex.content.template.hpslang.parse.HpsSpecializerFactory$PathAttributeSpecializer"))
            : pathAttributeSpecializerClass,
          parms);
    mappedFactory.addAttributeMapping("path", "include",
          pathAttributeSpecializerClass == null ?
            (pathAttributeSpecializerClass = classForName("com.lansadex.content.template.hpslang.parse.HpsSpecializerFactory$PathAttributeSpecializer"))
            : pathAttributeSpecializerClass,
          parms);
    mappedFactory.addElementMapping("if",
          conditionalElementSpecializerClass == null ?
            (conditionalElementSpecializerClass = classForName("com.lansadex.content.template.hpslang.parse.HpsSpecializerFactory$ConditionalElementSpecializer"))
            : conditionalElementSpecializerClass,
          parms);
    mappedFactory.addAttributeMapping("expr", "if",
          exprAttributeSpecializerClass == null ?
            (exprAttributeSpecializerClass = classForName("com.lansadex.content.template.hpslang.parse.HpsSpecializerFactory$ExprAttributeSpecializer"))
            : exprAttributeSpecializerClass,
          parms);
    mappedFactory.addAttributeMapping("testexpr", "if",
          exprAttributeSpecializerClass == null ?
            (exprAttributeSpecializerClass = classForName("com.lansadex.content.template.hpslang.parse.HpsSpecializerFactory$ExprAttributeSpecializer"))
            : exprAttributeSpecializerClass,
          parms);
    // foreach is the only element mapped with a var attribute, and it also accepts the expr
    // aliases and path, matching what CollectionIteratorElementSpecializer checks.
    mappedFactory.addElementMapping("foreach",
          collectionIteratorElementSpecializerClass == null ?
            (collectionIteratorElementSpecializerClass = classForName("com.lansadex.content.template.hpslang.parse.HpsSpecializerFactory$CollectionIteratorElementSpecializer"))
            : collectionIteratorElementSpecializerClass,
          parms);
    mappedFactory.addAttributeMapping("property", "foreach",
          exprAttributeSpecializerClass == null ?
            (exprAttributeSpecializerClass = classForName("com.lansadex.content.template.hpslang.parse.HpsSpecializerFactory$ExprAttributeSpecializer"))
            : exprAttributeSpecializerClass,
          parms);
    mappedFactory.addAttributeMapping("expr", "foreach",
          exprAttributeSpecializerClass == null ?
            (exprAttributeSpecializerClass = classForName("com.lansadex.content.template.hpslang.parse.HpsSpecializerFactory$ExprAttributeSpecializer"))
            : exprAttributeSpecializerClass,
          parms);
    mappedFactory.addAttributeMapping("listexpr", "foreach",
          exprAttributeSpecializerClass == null ?
            (exprAttributeSpecializerClass = classForName("com.lansadex.content.template.hpslang.parse.HpsSpecializerFactory$ExprAttributeSpecializer"))
            : exprAttributeSpecializerClass,
          parms);
    mappedFactory.addAttributeMapping("var", "foreach",
          varAttributeSpecializerClass == null ?
            (varAttributeSpecializerClass = classForName("com.lansadex.content.template.hpslang.parse.HpsSpecializerFactory$VarAttributeSpecializer"))
            : varAttributeSpecializerClass,
          parms);
    mappedFactory.addAttributeMapping("path", "foreach",
          pathAttributeSpecializerClass == null ?
            (pathAttributeSpecializerClass = classForName("com.lansadex.content.template.hpslang.parse.HpsSpecializerFactory$PathAttributeSpecializer"))
            : pathAttributeSpecializerClass,
          parms);
    // --- </AutoMappings> ---

    genericFactory = new GenericSpecializerFactory();
    unrecognizedFactory = new UnrecognizedSpecializerFactory();
    // The sequential factory only holds the other three factories, so the lookups made through it
    // see each mapping registered above.
    sequentialFactory = new SequentialSpecializerFactory();

    // Insertion order is the search order: generic first, then the HPS mappings, then the
    // unrecognized fallback. Moving mappedFactory earlier or later changes which factory wins for
    // a name more than one of them recognizes.
    sequentialFactory.addFactory(genericFactory);
    sequentialFactory.addFactory(mappedFactory);
    sequentialFactory.addFactory(unrecognizedFactory);
  }


  //--- SpecializerFactory interface implementations ---------------

  /**
   * Gets an element specializer for a tag name
   * @param tagname
   * @return generic specializer if recognized; mapped specializer if it is
   * an HPS element name; an unrecognized specializer otherwise 
   */
  public ElementSpecializer getElementSpecializer(String tagname)
  {
    // All lookups go through the sequential chain rather than mappedFactory directly, so names
    // without an HPS mapping still get a generic or unrecognized specializer.
    return sequentialFactory.getElementSpecializer(tagname);
  }

  /**
   * Gets an attribute specializer for an attribute of a particular element
   * @param attrname
   * @param tagname
   * @return generic specializer if recognized; mapped specializer if it is
   * an HPS attribute name and applied to an HPS element; an unrecognized specializer otherwise 
   */
  public AttributeSpecializer getAttributeSpecializer(String attrname, String tagname)
  {
    // Element specializers call this during generateAttribute, passing the replacement element's
    // start tag name. For example, path on foreach resolves to PathAttributeSpecializer.
    return sequentialFactory.getAttributeSpecializer(attrname, tagname);
  }


  //--- methods for use by element specializers --------------------

  /**
   * Gets an HpsnodeFactory.
   * @return factory for creating HPS-specific nodes 
   */
  protected HpsnodeFactory getNodeFactory()
  {
    // Returns the static instance set by the most recent constructor, so all specializers share it
    // regardless of which factory instance created them.
    return nodeFactory;
  }


  //--- private utility methods ------------------------------------

  private boolean hasExprAttribute(Element elem)
  {
    // False both when the element cannot carry an expr role and when it can but none has been
    // attached yet, so callers need no separate type check.
    return (elem instanceof ExprCarrier) && (null != ((ExprCarrier)elem).getExprAttribute());
  }

  /**
   * Same pattern for the path role: true only for a PathCarrier whose path attribute has been set.
   */
  private boolean hasPathAttribute(Element elem)
  {
    return (elem instanceof PathCarrier) && (null != ((PathCarrier)elem).getPathAttribute());
  }

  private boolean hasVarAttribute(Element elem)
  {
    // True only for a VarCarrier with a var attribute already attached. Only the foreach check
    // uses it.
    return (elem instanceof VarCarrier) && (null != ((VarCarrier)elem).getVarAttribute());
  }

  //--- class loading helper ---------------------------------------

  static Class classForName(String className)
  {
    // Converts the checked ClassNotFoundException into NoClassDefFoundError. That is an Error, so
    // the constructor's catch of Exception does not intercept it, and a missing specializer class
    // fails construction.
    try { return Class.forName(className); }
    catch (ClassNotFoundException ne) { throw new NoClassDefFoundError( ne.getMessage() ); }
  }


  //--- specializer base classes -----------------------------------

  ///////////////////////////////////////////////////////////////////////////
  // Base abstract class for HPS 'attribute specializers', which
  // replace unknown attributes on elements with standard HPS
  // hpsnode types.
  //
  abstract class HpsAttributeSpecializer implements AttributeSpecializer
  {
    /**
     * Wraps generateAttribute so every subclass gets the same follow-up step, applied only when a
     * replacement exists.
     */
    public Attribute specializeAttribute(Attribute original) 
    { 
      Attribute replacement = generateAttribute(original);
      // A null replacement means the attribute is dropped. The null check skips emport and passes
      // null on to the caller unchanged.
      if ( null != replacement ) 
      {
        // Called on the new node with the original, after the node is created, so the replacement
        // is linked to the parsed attribute before it is returned.
        replacement.emport(original);
      }
      return replacement;
    }

    /**
     * Subclasses return a new HPS node for the attribute, or null to discard it.
     */
    public abstract Attribute generateAttribute(Attribute original);
  }

  ///////////////////////////////////////////////////////////////////////////
  // Base abstract class for HPS 'element specializers', which
  // replace unknown elements with standard HPS hpsnode types.
  //
  abstract class HpsElementSpecializer extends AbstractElementSpecializer
  {
    /**
     * Routes each attribute of the original element back through the enclosing factory's lookup,
     * keyed by the replacement element's tag name. The result can be the specialized node, the
     * original attribute when no specializer exists, or null when the specializer drops it.
     */
    protected Attribute generateAttribute( Attribute originalAttr, Element replacementElement)
    { Attribute result;
      AttributeSpecializer specializer = 
        getAttributeSpecializer(originalAttr.getAttributeName(),
                                replacementElement.getStartTagName());
      // Keeping the original on a null lookup means an unhandled attribute survives with a warning
      // rather than being lost.
      if ( null == specializer )
      { Problems.addWarning(originalAttr, "unknownAttribute", null);
        result = originalAttr;
        // The console message goes out in addition to the Problems warning.
        ContentSystem.err.println(
          "HpsElementSpecializer.generateAttribute: " +
          "missing attribute specializer for attribute " +
          originalAttr.getAttributeName());
      }
      else
      { result = specializer.specializeAttribute(originalAttr); }

      return result;
    }

    /**
     * Each attribute kind fills at most one role and only on an element that implements the
     * matching carrier interface; any other pairing leaves the element untouched. The first
     * attribute to fill a role wins. For example, insert with both property and expr produces two
     * ExprAttributes: the first is attached, and the second gets a duplicate warning.
     */
    protected void checkForRole(Attribute attr, Element elem)
    { // if attr fills one of our roles on a matching carrier element,
      // attach it to the carrier, or warn if the role is already filled
      if ( attr instanceof ExprAttribute &&
           elem instanceof ExprCarrier )
      { ExprCarrier exprCarrierElement = (ExprCarrier)elem;
        // An already-set expr role means an alias for the same role appeared earlier on this
        // element.
        if ( null != exprCarrierElement.getExprAttribute() )
        { applyDuplicateAttributeWarning(attr); }
        else
        { exprCarrierElement.setExprAttribute((ExprAttribute)attr); }
      }
      else if ( attr instanceof FormatAttribute &&
                elem instanceof FormatCarrier )
      { FormatCarrier formatCarrierElement = (FormatCarrier)elem;
        if ( null != formatCarrierElement.getFormatAttribute() )
        { applyDuplicateAttributeWarning(attr); }
        else
        { formatCarrierElement.setFormatAttribute((FormatAttribute)attr); }
      }
      else if ( attr instanceof PathAttribute &&
                elem instanceof PathCarrier )
      { PathCarrier pathCarrierElement = (PathCarrier)elem;
        if ( null != pathCarrierElement.getPathAttribute() )
        { applyDuplicateAttributeWarning(attr); }
        else
        { pathCarrierElement.setPathAttribute((PathAttribute)attr); }
      }
      else if ( attr instanceof VarAttribute &&
                elem instanceof VarCarrier )
      { VarCarrier varCarrierElement = (VarCarrier)elem;
        if ( null != varCarrierElement.getVarAttribute() )
        { applyDuplicateAttributeWarning(attr); }
        else
        { varCarrierElement.setVarAttribute((VarAttribute)attr); }
      }
    }
  }

  //--- element specializers ---------------------------------------

  ///////////////////////////////////////////////////////////////////////////
  // Specializes hps/value elements
  //
  class ValueElementSpecializer extends HpsElementSpecializer
  {
    /**
     * Each call returns a new value node from the shared node factory; the original element is not
     * consulted.
     */
    protected Element generateElement(Element original)
    {
      return getNodeFactory().makeValueElementNode();
    }

    protected void checkRolesSatisfied(Element e)
    {
      // A value element needs an attached expr role, coming from property or expr. Without one it
      // gets an error at the start tag's span.
      if ( !hasExprAttribute(e) )
      { Problems.addError(e, "missingPropertyOrExprAttribute",
                          e.getStartTagSpan()); }
      // Keeps the base class's own role checks running after the value-specific one.
      super.checkRolesSatisfied(e);
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  // Specializes hps/insert elements
  //
  class ItemInsertElementSpecializer extends HpsElementSpecializer
  {
    /**
     * Creates the insert node that property, expr, itemexpr, path or itempath attributes will
     * attach to.
     */
    protected Element generateElement(Element original)
    {
      return getNodeFactory().makeInsertElementNode();
    }

    protected void checkRolesSatisfied(Element e)
    {
      // Worked case: an insert with expr="a" and path="b" gives hasExpr true and hasPath true,
      // which lands in the warning branch. With neither attribute it is an error. Exactly one is
      // accepted silently.
      boolean hasExpr = hasExprAttribute(e), hasPath = hasPathAttribute(e);
      if ( !hasExpr && !hasPath)
      {
        Problems.addError(e, "missingPathOrExprAttribute", e.getStartTagSpan());
      }
      else if ( hasExpr && hasPath)
      {
        Problems.addWarning(e, "tooManyAttributes", e.getStartTagSpan());
      }
      // Runs after the insert-specific checks so inherited checks still apply.
      super.checkRolesSatisfied(e);
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  // Specializes hps/include elements
  //
  class TemplateIncludeElementSpecializer extends HpsElementSpecializer
  {
    /**
     * Creates the include node whose path role is filled by template, templatepath or path.
     */
    protected Element generateElement(Element original)
    {
      return getNodeFactory().makeIncludeElementNode();
    }

    protected void checkRolesSatisfied(Element e)
    {
      // An include with none of its three path aliases is an error, because no path role was ever
      // attached.
      if (!hasPathAttribute(e))
      {
        Problems.addError(e, "missingPathAttribute", e.getStartTagSpan());
      }
      super.checkRolesSatisfied(e);
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  // Specializes hps/if elements
  //
  class ConditionalElementSpecializer extends HpsElementSpecializer
  {
    /**
     * Creates the conditional node that expr or testexpr will attach to.
     */
    protected Element generateElement(Element original)
    {
      return getNodeFactory().makeConditionalElementNode();
    }

    protected void checkRolesSatisfied(Element e)
    {
      // An if element needs an expr role from expr or testexpr; its absence is an error rather
      // than a warning.
      if ( !hasExprAttribute(e) )
      {
        Problems.addError(e, "missingExprAttribute", e.getStartTagSpan());
      }
      super.checkRolesSatisfied(e);
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  // Specializes hps/foreach elements
  //
  class CollectionIteratorElementSpecializer extends HpsElementSpecializer
  {
    /**
     * Creates the foreach node, which is expected to carry the var role as well as an expr or path
     * role.
     */
    protected Element generateElement(Element original)
    {
      return getNodeFactory().makeForeachElementNode();
    }

    protected void checkRolesSatisfied(Element e)
    {
      // The cast requires the element passed in to be a ForeachElement. Any other element throws
      // ClassCastException before the checks run.
      ForeachElement element = (ForeachElement)e;
      // A missing loop variable is only a warning, while a missing source below is an error.
      if ( !hasVarAttribute(e))
      {
        Problems.addWarning(e, "missingLoopvarAttribute", e.getStartTagSpan());
      }
      boolean hasExpr = hasExprAttribute(e),
              hasPath = hasPathAttribute(e);
      // Same source rule as insert: exactly one of expr or path passes, neither is an error, and
      // both is a warning.
      if ( !hasExpr && !hasPath)
      {
        Problems.addError(e, "missingPathOrExprAttribute", e.getStartTagSpan());
      }
      else if ( hasExpr && hasPath)
      {
        Problems.addWarning(e, "tooManyAttributes", e.getStartTagSpan());
      }
      super.checkRolesSatisfied(e);
    }
  }

  //--- attribute specializers -------------------------------------

  ///////////////////////////////////////////////////////////////////////////
  // Specializes the HPS 'expr' attribute, which accepts expressions
  // to be evaluated.
  //
  class ExprAttributeSpecializer extends HpsAttributeSpecializer
  {
    /**
     * Every expr alias (property, expr, itemexpr, testexpr, listexpr) resolves here, so they all
     * become the same node type and compete for the one expr role.
     */
    public Attribute generateAttribute(Attribute original)
    {
      return getNodeFactory().makeExprAttributeNode();
    }
  }


  ///////////////////////////////////////////////////////////////////////////
  // Specializes the HPS 'format' attribute
  //
  class FormatAttributeSpecializer extends HpsAttributeSpecializer
  {
    /**
     * Used only for format on value; the resulting node fills the format role through
     * checkForRole.
     */
    public Attribute generateAttribute(Attribute original)
    {
      return getNodeFactory().makeFormatAttributeNode();
    }
  }


  ///////////////////////////////////////////////////////////////////////////
  // Specializes the HPS 'path' attribute, which accepts HPS paths
  //
  class PathAttributeSpecializer extends HpsAttributeSpecializer
  {
    /**
     * Serves path, itempath, template and templatepath alike; the element they appear on decides
     * what the path means.
     */
    public Attribute generateAttribute(Attribute original)
    {
      return getNodeFactory().makePathAttributeNode();
    }
  }


  ///////////////////////////////////////////////////////////////////////////
  // Specializes the HPS 'tag_handling' attribute by dropping it
  //
  class IgnorableAttributeSpecializer extends HpsAttributeSpecializer
  {
    /**
     * Returning null makes specializeAttribute skip emport and return null, so the attribute fills
     * no role.
     */
    public Attribute generateAttribute(Attribute original)
    {
      return null;
    }
  }


  ///////////////////////////////////////////////////////////////////////////
  // Specializes the HPS 'var' attribute
  //
  class VarAttributeSpecializer extends HpsAttributeSpecializer
  {
    /**
     * Used only for var on foreach; the new node fills the var role that
     * CollectionIteratorElementSpecializer checks.
     */
    public Attribute generateAttribute(Attribute original)
    {
      return getNodeFactory().makeVarAttributeNode();
    }
  }

}
