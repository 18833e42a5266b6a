package com.lansadex.content.template.hpslang.parse;

/**
 * Creates every expression node kind; each method returns a fresh node with no operands or
 * identifier set.
 */
public interface ExprnodeFactory
{

  //////////////////////////////////////////////////////////////////////
  //
  // Terminals:
  //

  Exprnode.Empty makeEmptyExprnode();

  /**
   * Used internally to represent terms.
   */
  Exprnode.Constant makeConstantExprnode();

  /**
   * Used internally to represent terms.
   */
  Exprnode.Function makeFunctionExprnode();

  /**
   * Used internally to represent terms.
   */
  Exprnode.Field makeFieldExprnode();

  /**
   * Used internally to represent terms.
   */
  Exprnode.Variable makeVariableExprnode();

  //////////////////////////////////////////////////////////////////////
  //
  // Unary operations:
  //

  /*
   * <rootExpr>
   *   ::= <function-call-expr>
   */
  Exprnode.FunctionCallOperation makeFunctionCallOperationExprnode();

  //////////////////////////////////////////////////////////////////////
  //
  // Binary operations:
  //

  /*
   * <rootExpr>
   *   ::= <reference-expr>
   */
  Exprnode.ReferenceOperation makeReferenceOperationExprnode();

  /*
   * <rootExpr>
   *   ::= <equal-expr>
   */
  Exprnode.EqualRelationalOperation makeEqualRelationalOperationExprnode();

  /*
   * <rootExpr>
   *   ::= <not-equal-expr>
   */
  Exprnode.NotEqualRelationalOperation makeNotEqualRelationalOperationExprnode();

  /*
   * <rootExpr>
   *   ::= <less-expr>
   */
  Exprnode.LessRelationalOperation makeLessRelationalOperationExprnode();

  /*
   * <rootExpr>
   *   ::= <less-or-equal-expr>
   */
  Exprnode.LessOrEqualRelationalOperation makeLessOrEqualRelationalOperationExprnode();

  /*
   * <rootExpr>
   *   ::= <greater-expr>
   */
  Exprnode.GreaterRelationalOperation makeGreaterRelationalOperationExprnode();

  /*
   * <rootExpr>
   *   ::= <greater-or-equal-expr>
   */
  Exprnode.GreaterOrEqualRelationalOperation makeGreaterOrEqualRelationalOperationExprnode();

  /*
   * <rootExpr>
   *   ::= <and-expr>
   */
  Exprnode.AndLogicOperation makeAndLogicOperationExprnode();

  /*
   * <rootExpr>
   *   ::= <or-expr>
   */
  Exprnode.OrLogicOperation makeOrLogicOperationExprnode();

  /*
   * <rootExpr>
   *   ::= <not-expr>
   */
  Exprnode.NotLogicOperation makeNotLogicOperationExprnode();

  /*
   * <rootExpr>
   *   ::= <sum-expr>
   */
  Exprnode.SumMathOperation makeSumMathOperationExprnode();

  /*
   * <rootExpr>
   *   ::= <difference-expr>
   */
  Exprnode.DifferenceMathOperation makeDifferenceMathOperationExprnode();

  /*
   * <rootExpr>
   *   ::= <product-expr>
   */
  Exprnode.ProductMathOperation makeProductMathOperationExprnode();

  /*
   * <rootExpr>
   *   ::= <quotient-expr>
   */
  Exprnode.QuotientMathOperation makeQuotientMathOperationExprnode();

  /*
   * <rootExpr>
   *   ::= <remainder-expr>
   */
  Exprnode.RemainderMathOperation makeRemainderMathOperationExprnode();


}
