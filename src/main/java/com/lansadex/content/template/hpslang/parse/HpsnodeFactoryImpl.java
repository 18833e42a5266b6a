/*
 * Supplies the standard hps namespace nodes, with each make method returning a fresh instance of
 * the matching nested class of HpsnodeImpl. The general parse-tree nodes, such as text and content
 * nodes, come from the inherited ParsenodeFactoryImpl.
 */
package com.lansadex.content.template.hpslang.parse;

/**
 Creates the standard {@link Hpsnode} node implementations.
*/
public class HpsnodeFactoryImpl
	  extends ParsenodeFactoryImpl
	  implements HpsnodeFactory {

  /*----------------------------------------------
   * HpsnodeFactory interface implementation
   *--------------------------------------------*/
/*========================================
 * hps ns: values
 *======================================*/

  public Hpsnode.ValueElement makeValueElementNode() {
    // Each call builds a new object, so no node is shared between trees or callers.
    return new HpsnodeImpl.StdValueElementImpl();
  }

  public Hpsnode.InsertElement makeInsertElementNode() {
    return new HpsnodeImpl.StdInsertElementImpl();
  }

  public Hpsnode.ForeachElement makeForeachElementNode() {
    return new HpsnodeImpl.StdForeachElementImpl();
  }

  public Hpsnode.IncludeElement makeIncludeElementNode() {
    return new HpsnodeImpl.StdIncludeElementImpl();
  }

  public Hpsnode.ConditionalElement makeConditionalElementNode() {
    return new HpsnodeImpl.StdConditionalElementImpl();
  }

  public Hpsnode.GenericElement makeGenericElementNode() {
    return new HpsnodeImpl.StdGenericElementImpl();
  }

  public Hpsnode.VarAttribute makeVarAttributeNode() {
    return new HpsnodeImpl.VarAttributeImpl();
  }

  public Hpsnode.FormatAttribute makeFormatAttributeNode() {
    return new HpsnodeImpl.FormatAttributeImpl();
  }

  public Hpsnode.PathAttribute makePathAttributeNode() {
    // Path components and the absolute flag are set through the PathAttribute setters.
    return new HpsnodeImpl.PathAttributeImpl();
  }

  public Hpsnode.ExprAttribute makeExprAttributeNode() {
    // The expression and its CompileHook are set through the ExprAttribute setters.
    return new HpsnodeImpl.ExprAttributeImpl();
  }


}
