/*
 * Creates empty parse-tree nodes by instantiating the matching nested class of ParsenodeImpl, and
 * inherits makeProblem from ProblemFactoryImpl, so one object serves as both node factory and
 * problem factory; each call returns a new instance.
 */
package com.lansadex.content.template.hpslang.parse;

/**
 * Basic ParsenodeFactory implementation.
 *
  */
public class ParsenodeFactoryImpl extends ProblemFactoryImpl
        implements ParsenodeFactory
{
  // Standard factory methods
  public Parsenode.Content makeContentNode() {
    return new ParsenodeImpl.ContentImpl();
  }

  public Parsenode.Element makeElementNode() {
    return new ParsenodeImpl.ElementImpl();
  }

  public Parsenode.Text makeTextNode() {
    return new ParsenodeImpl.TextImpl();
  }

  /**
   * Unrecognized variants differ from the plain ones only in which visitor method they dispatch
   * to.
   */
  public Parsenode.UnrecognizedElement makeUnrecognizedElementNode() {
    return new ParsenodeImpl.UnrecognizedElementImpl();
  }

  public Parsenode.Attribute makeAttributeNode() {
    return new ParsenodeImpl.AttributeImpl();
  }

  public Parsenode.UnrecognizedAttribute makeUnrecognizedAttributeNode() {
    return new ParsenodeImpl.UnrecognizedAttributeImpl();
  }


}
