/*
 * Builds each expression node kind that ExprnodeFactory declares, constructing a new instance of
 * the matching ExprnodeImpl nested class on every call. The class declares no fields, so its
 * methods need no call order, and two calls never return the same object.
 */
package com.lansadex.content.template.hpslang.parse;

public class ExprnodeFactoryImpl extends ProblemFactoryImpl implements ExprnodeFactory
{

  /**
   * Empty adds no members to Exprnode, so this node carries no value or operands.
   */
  public Exprnode.Empty makeEmptyExprnode()
  {
    return new ExprnodeImpl.EmptyImpl();
  }

  /**
   * The call's operands are reached through getOperandList, which FunctionCallOperation inherits
   * from Operation.
   */
  public Exprnode.FunctionCallOperation makeFunctionCallOperationExprnode()
  {
    return new ExprnodeImpl.FunctionCallOperationImpl();
  }

  /**
   * This and the five relational makers below differ only in the concrete class; their interfaces
   * add no members, so the comparison kind is told by the node's type alone.
   */
  public Exprnode.EqualRelationalOperation makeEqualRelationalOperationExprnode()
  {
    return new ExprnodeImpl.EqualRelationalOperationImpl();
  }

  public Exprnode.NotEqualRelationalOperation makeNotEqualRelationalOperationExprnode()
  {
    return new ExprnodeImpl.NotEqualRelationalOperationImpl();
  }

  public Exprnode.LessRelationalOperation makeLessRelationalOperationExprnode()
  {
    return new ExprnodeImpl.LessRelationalOperationImpl();
  }

  public Exprnode.LessOrEqualRelationalOperation makeLessOrEqualRelationalOperationExprnode()
  {
    return new ExprnodeImpl.LessOrEqualRelationalOperationImpl();
  }

  public Exprnode.GreaterRelationalOperation makeGreaterRelationalOperationExprnode()
  {
    return new ExprnodeImpl.GreaterRelationalOperationImpl();
  }

  public Exprnode.GreaterOrEqualRelationalOperation makeGreaterOrEqualRelationalOperationExprnode()
  {
    return new ExprnodeImpl.GreaterOrEqualRelationalOperationImpl();
  }

  /**
   * The five math makers follow the same pattern, with the operator known only from the returned
   * type.
   */
  public Exprnode.SumMathOperation makeSumMathOperationExprnode()
  {
    return new ExprnodeImpl.SumMathOperationImpl();
  }

  public Exprnode.DifferenceMathOperation makeDifferenceMathOperationExprnode()
  {
    return new ExprnodeImpl.DifferenceMathOperationImpl();
  }

  public Exprnode.ProductMathOperation makeProductMathOperationExprnode()
  {
    return new ExprnodeImpl.ProductMathOperationImpl();
  }

  public Exprnode.QuotientMathOperation makeQuotientMathOperationExprnode()
  {
    return new ExprnodeImpl.QuotientMathOperationImpl();
  }

  public Exprnode.RemainderMathOperation makeRemainderMathOperationExprnode()
  {
    return new ExprnodeImpl.RemainderMathOperationImpl();
  }

  public Exprnode.AndLogicOperation makeAndLogicOperationExprnode()
  {
    return new ExprnodeImpl.AndLogicOperationImpl();
  }

  public Exprnode.OrLogicOperation makeOrLogicOperationExprnode()
  {
    return new ExprnodeImpl.OrLogicOperationImpl();
  }

  public Exprnode.NotLogicOperation makeNotLogicOperationExprnode()
  {
    return new ExprnodeImpl.NotLogicOperationImpl();
  }

  public Exprnode.ReferenceOperation makeReferenceOperationExprnode()
  {
    return new ExprnodeImpl.ReferenceOperationImpl();
  }

  /**
   * Variable, Field and Function are Symbol nodes, holding an identifier through getIdentifier and
   * setIdentifier rather than operands.
   */
  public Exprnode.Variable makeVariableExprnode()
  {
    return new ExprnodeImpl.VariableImpl();
  }

  public Exprnode.Field makeFieldExprnode()
  {
    return new ExprnodeImpl.FieldImpl();
  }

  public Exprnode.Function makeFunctionExprnode()
  {
    return new ExprnodeImpl.FunctionImpl();
  }

  /**
   * Constant nodes hold an untyped Object through getValue and setValue.
   */
  public Exprnode.Constant makeConstantExprnode()
  {
    return new ExprnodeImpl.ConstantImpl();
  }
}
