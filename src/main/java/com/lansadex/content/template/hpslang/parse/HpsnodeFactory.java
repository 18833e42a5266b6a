package com.lansadex.content.template.hpslang.parse;

/**
 Factory interface that creates {@link Hpsnode} nodes.
 @see Hpsnode
 @see Parsenode
*/
public interface HpsnodeFactory
    extends ParsenodeFactory {

/*========================================
 * hps ns: values
 *======================================*/

  /**
    * @return a new ValueElement instance
  */
  Hpsnode.ValueElement makeValueElementNode();

  /**
    * @return a new InsertElement instance
  */
  Hpsnode.InsertElement makeInsertElementNode();

  /**
    * @return a new ForeachElement instance
  */
  Hpsnode.ForeachElement makeForeachElementNode();

  /**
    * @return a new IncludeElement instance
  */
  Hpsnode.IncludeElement makeIncludeElementNode();

  /**
    * @return a new ConditionalElement instance
  */
  Hpsnode.ConditionalElement makeConditionalElementNode();

  /**
    * @return a new GenericElement instance
  */
  Hpsnode.GenericElement makeGenericElementNode();

  /**
    * @return a new VarAttribute instance
  */
  Hpsnode.VarAttribute makeVarAttributeNode();

  /**
    * @return a new FormatAttribute instance
  */
  Hpsnode.FormatAttribute makeFormatAttributeNode();

  /**
    * @return a new PathAttribute instance
  */
  Hpsnode.PathAttribute makePathAttributeNode();

  /**
    * @return a new ExprAttribute instance
  */
  Hpsnode.ExprAttribute makeExprAttributeNode();


}
