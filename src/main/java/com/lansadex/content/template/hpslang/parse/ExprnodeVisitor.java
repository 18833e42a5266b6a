package com.lansadex.content.template.hpslang.parse;

import java.util.ListIterator;

/**
Base interface for visitors on exprnodes.  The visitor pattern is a
well-known "double-dispatch" mechanism tht results in polymorphic dispatch
across both the objects being visited and the visiting objects.

<p>The ExprnodeVisitor interface requires memberfunctions
for each exprnode class.  The reason for this is that each visitor must
handle each concrete exprnode class explicitly, since the semantics of
handling each are potentially quite different.  In practice, however, most
visitors will ignore many nodes and will handle others in common ways.
This variation is handled through inheritance: see ExprnodeVisitorBase, a
base implementation of ExprnodeVisitor which implements automatic navigation
of entire tree by all nodes.
*/
public interface ExprnodeVisitor {
    // note that a syntax tree will usually be visited by the generic
    // ParsenodeVisitor; these module-specific member functions are used only
    // for nodes that really understand the semantics of the module itself.

    // visiting an arbitrary node; typically ignored in derived classes
    void visitExprnode(Exprnode n);
    /**
     * Each method takes the most specific node interface; ExprnodeVisitorBase forwards each one to
     * its parent kind, so a subclass can override at any level of the hierarchy.
     */
    void visitEmptyExprnode(Exprnode.Empty n);
    void visitOperationExprnode(Exprnode.Operation n);
    void visitFunctionCallOperationExprnode(Exprnode.FunctionCallOperation n);
    void visitRelationalOperationExprnode(Exprnode.RelationalOperation n);
    void visitEqualRelationalOperationExprnode(Exprnode.EqualRelationalOperation n);
    void visitNotEqualRelationalOperationExprnode(Exprnode.NotEqualRelationalOperation n);
    void visitLessRelationalOperationExprnode(Exprnode.LessRelationalOperation n);
    void visitLessOrEqualRelationalOperationExprnode(Exprnode.LessOrEqualRelationalOperation n);
    void visitGreaterRelationalOperationExprnode(Exprnode.GreaterRelationalOperation n);
    void visitGreaterOrEqualRelationalOperationExprnode(Exprnode.GreaterOrEqualRelationalOperation n);
    void visitMathOperationExprnode(Exprnode.MathOperation n);
    void visitSumMathOperationExprnode(Exprnode.SumMathOperation n);
    void visitDifferenceMathOperationExprnode(Exprnode.DifferenceMathOperation n);
    void visitProductMathOperationExprnode(Exprnode.ProductMathOperation n);
    void visitQuotientMathOperationExprnode(Exprnode.QuotientMathOperation n);
    void visitRemainderMathOperationExprnode(Exprnode.RemainderMathOperation n);
    void visitLogicOperationExprnode(Exprnode.LogicOperation n);
    void visitAndLogicOperationExprnode(Exprnode.AndLogicOperation n);
    void visitOrLogicOperationExprnode(Exprnode.OrLogicOperation n);
    void visitNotLogicOperationExprnode(Exprnode.NotLogicOperation n);
    void visitReferenceOperationExprnode(Exprnode.ReferenceOperation n);
    void visitSymbolExprnode(Exprnode.Symbol n);
    void visitVariableExprnode(Exprnode.Variable n);
    void visitFieldExprnode(Exprnode.Field n);
    void visitFunctionExprnode(Exprnode.Function n);
    void visitConstantExprnode(Exprnode.Constant n);

	/**
	 * Gives the iterator over the operands of the operation being walked, so a visitor can look at
	 * or change neighbouring operands while handling one of them.
	 */
	ListIterator getCurrentOperandIterator();
}
