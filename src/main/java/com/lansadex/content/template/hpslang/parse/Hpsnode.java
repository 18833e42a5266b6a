package com.lansadex.content.template.hpslang.parse;

/**
 The hps namespace's node definitions, namely the interfaces for the
  namespace's element and attribute types.
 @see Parsenode
*/
public interface Hpsnode {

  /**
   Base interface of the hps elements.
  */
  interface Element extends Parsenode.Element {
  }

  /**
   The value element.
  */
  interface ValueElement extends Hpsnode.Element {
  }

  /**
   The insert element.
  */
  interface InsertElement extends Hpsnode.Element {
  }

  /**
   The foreach element.
  */
  interface ForeachElement extends Hpsnode.Element {
  }

  /**
   The include element.
  */
  interface IncludeElement extends Hpsnode.Element {
  }

  /**
   The conditional element.
  */
  interface ConditionalElement extends Hpsnode.Element {
  }

  /**
   Elements in the hps namespace that are treated like generic elements.
  */
  interface GenericElement extends Parsenode.Element {
  }

  /**
   The var attribute.
  */
  interface VarAttribute extends Parsenode.Attribute {
  }

  /**
   The format attribute.
  */
  interface FormatAttribute extends Parsenode.Attribute {
  }

  /**
   The path attribute.
  */
  interface PathAttribute extends Parsenode.Attribute {
    /**
     * Components of the path in order; whether it starts at the root is held separately by
     * isAbsolute.
     */
    String[] getPathComponents();

    void setPathComponents(String[] pathComponents);

    boolean isAbsolute();

    void setAbsolute(boolean absolute);
  }

  /**
   The expr attribute.
  */
  interface ExprAttribute extends Parsenode.Attribute {
    Exprnode getExpression();

    void setExpression(Exprnode expression);

    /**
     * The hook lets the attribute turn its source text into an Exprnode instead of building the
     * expression itself.
     */
    void setCompileHook(CompileHook compileHook);

    /**
     Compiles expression source text into an expression node.
    */
    interface CompileHook {
      /**
       * offset is passed with the source so positions in the compiled expression can be related to
       * the surrounding template.
       */
      Exprnode compile(String source, int offset);
    }
  }

  /**
   Functionality that all elements using the var attribute share.
  */
  interface VarCarrier {
    /**
     * Unlike PathCarrier and ExprCarrier, this interface does not extend Parsenode.Element, so
     * implementers need not be elements.
     */
    VarAttribute getVarAttribute();

    void setVarAttribute(VarAttribute varAttribute);
  }

  /**
   Functionality that all elements using the path attribute share.
  */
  interface PathCarrier extends Parsenode.Element {
    /**
     * Carriers hold at most one path attribute through this getter and setter pair.
     */
    PathAttribute getPathAttribute();

    void setPathAttribute(PathAttribute pathAttribute);
  }

  /**
   Functionality that all elements using the format attribute share.
  */
  interface FormatCarrier {
    FormatAttribute getFormatAttribute();

    void setFormatAttribute(FormatAttribute formatAttribute);
  }

  /**
   Functionality that all elements using the expr attribute share.
  */
  interface ExprCarrier extends Parsenode.Element {
    ExprAttribute getExprAttribute();

    void setExprAttribute(ExprAttribute exprAttribute);
  }

}
