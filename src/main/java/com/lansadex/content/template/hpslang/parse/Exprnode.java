package com.lansadex.content.template.hpslang.parse;

import java.util.List;

/**
 * Interface for the HPS expression elements. 
 */
public interface Exprnode extends Parsenode
{

  /**
   * Accepts a visitor.  The visitor calls appropriate methods
   * to traverse the expression.
   */
  void acceptExprnodeVisitor(ExprnodeVisitor visitor);
  
  //////////////////////////////////////////////////////////////////////
  //
  // Abstract expression node types:
  //
  
  /**
   * Represents a generic operation.
   * <code>getOperandList</code> returns the operands (children) of the operation.
   */
  interface Operation extends Exprnode {

    /**
     * Operands are in source order; binary relations and arithmetic hold the left operand first,
     * then the right.
     */
    List getOperandList();
  }
  
  /**
   * Represents any symbol reference.
   */
  interface Symbol extends Exprnode {

    /**
     * The name of the referenced symbol as it appears in the expression.
     */
    String getIdentifier();

    /**
     * Returns a String rather than void, unlike Constant.setValue.
     */
    String setIdentifier( String identifier );
  }

  // Constants:

  /**
   * Represents a constant value.
   */
  interface Constant extends Exprnode {

    /**
     * Typed as Object, so callers must check the runtime type of the constant.
     */
    Object getValue();

    /**
     * Replaces the stored constant; any Object is accepted.
     */
    void setValue( Object value );
  }

  //////////////////////////////////////////////////////////////////////
  //

  /**
   * Represents an expression with no term.
   */
  interface Empty extends Exprnode {
  }

  //////////////////////////////////////////////////////////////////////
  //
  // Unary operations:
  //

  /*
   * <rootExpr>
   *   ::= <function-call-expr>
   */
  interface FunctionCallOperation extends Operation {
  }

  //////////////////////////////////////////////////////////////////////
  //
  // Relations:
  //

  interface RelationalOperation extends Operation {
  }

  /*
   * <rootExpr>
   *   ::= <equal-expr>
   * <equal-expr>
   *   ::= <expr> "=" <expr>
   */
  interface EqualRelationalOperation extends RelationalOperation {
  }
   
  /*
   * <rootExpr>
   *   ::= <not-equal-expr>
   * <not-equal-expr>
   *   ::= <expr> "!=" <expr>
   */
  interface NotEqualRelationalOperation extends RelationalOperation {
  }
   
  /*
   * <rootExpr>
   *   ::= <less-expr>
   * <less-expr>
   *   ::= <expr> "&lt;" <expr>
   */
  interface LessRelationalOperation extends RelationalOperation {
  }
   
  /*
   * <rootExpr>
   *   ::= <less-or-equal-expr>
   * <less-or-equal-expr>
   *   ::= <expr> "&lt;=" <expr>
   */
  interface LessOrEqualRelationalOperation extends RelationalOperation {
  }
   
  /*
   * <rootExpr>
   *   ::= <greater-expr>
   * <greater-expr>
   *   ::= <expr> "&gt;" <expr>
   */
  interface GreaterRelationalOperation extends RelationalOperation {
  }
   
  /*
   * <rootExpr>
   *   ::= <greater-or-equal-expr>
   * <greater-or-equal-expr>
   *   ::= <expr> "&gt;=" <expr>
   */
  interface GreaterOrEqualRelationalOperation extends RelationalOperation {
  }
   
  //////////////////////////////////////////////////////////////////////
  //
  // Mathematical operations:
  //

  interface MathOperation extends Operation {
  }

  /*
   * <rootExpr>
   *   ::= <sum-expr>
   * <sum-expr>
   *   ::= <expr> "+" <expr>
   */
  interface SumMathOperation extends MathOperation {
  }
   
  /*
   * <rootExpr>
   *   ::= <difference-expr>
   * <difference-expr>
   *   ::= <expr> "-" <expr>
   */
  interface DifferenceMathOperation extends MathOperation {
  }
   
  /*
   * <rootExpr>
   *   ::= <product-expr>
   * <product-expr>
   *   ::= <expr> "*" <expr>
   */
  interface ProductMathOperation extends MathOperation {
  }
   
  /*
   * <rootExpr>
   *   ::= <quotient-expr>
   * <quotient-expr>
   *   ::= <expr> "/" <expr>
   */
  interface QuotientMathOperation extends MathOperation {
  }
   
  /*
   * <rootExpr>
   *   ::= <remainder-expr>
   * <remainder-expr>
   *   ::= <expr> "%" <expr>
   */
  interface RemainderMathOperation extends MathOperation {
  }

  //////////////////////////////////////////////////////////////////////
  //
  // Logical operations:
  //

  interface LogicOperation extends Operation {
  }

  /*
   * <rootExpr>
   *   ::= <and-expr>
   */
  interface AndLogicOperation extends LogicOperation {
  }
   
  /*
   * <rootExpr>
   *   ::= <or-expr>
   */
  interface OrLogicOperation extends LogicOperation {
  }
   
  /*
   * <rootExpr>
   *   ::= <not-expr>
   */
  interface NotLogicOperation extends LogicOperation {
  }

  //////////////////////////////////////////////////////////////////////
  //
  // Variable operations:
  //

  /*
   * <rootExpr>
   *   ::= <reference-expr>
   * <reference-expr>
   *   ::= <symbol>
   */
  interface ReferenceOperation extends Operation {
  }

  //////////////////////////////////////////////////////////////////////
  //
  // Symbols:
  //

  interface Variable extends Symbol
  {
  }

  /**
   * A symbol naming a field, made by makeFieldExprnode.
   */
  interface Field extends Symbol
  {
  }

  /**
   * A symbol naming a function, distinct from FunctionCallOperation, which is the call itself.
   */
  interface Function extends Symbol
  {
  }

  /**
   * Does not extend Exprnode and has no factory method.
   */
  interface PlusOperation
  {
  }

}
