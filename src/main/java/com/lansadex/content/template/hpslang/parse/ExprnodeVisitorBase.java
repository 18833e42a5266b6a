/*
 * Walks a whole expression tree without doing any work of its own. Each per-kind visit method
 * forwards to the method for its more general kind, ending in visitExprnode, which hands the node
 * to visitNode. Only visitOperationExprnode goes further: it visits each operand through that
 * operand's acceptExprnodeVisitor, so the dispatch repeats down the tree. A subclass overrides the
 * level it cares about. For example, overriding visitMathOperationExprnode catches all five math
 * kinds, and calling super from it keeps the walk going into the operands.
 */
package com.lansadex.content.template.hpslang.parse;

import java.util.ListIterator;

/**
Exprnode visitor base class that implements the "walk the tree" behaviour,
but does no other work.

@see ExprnodeVisitor
*/
public class ExprnodeVisitorBase
    extends HpsnodeVisitorBase
    implements ExprnodeVisitor {

    /**
     * Iterator over the operands of the innermost operation currently being walked. Unless a
     * subclass sets it, it is null before any operation is entered and null again after the
     * outermost one finishes.
     */
    protected ListIterator currentOperandIterator;

    public void visitExprnode(Exprnode n) {
        visitNode(n);
    }

    public void visitEmptyExprnode(Exprnode.Empty exprn) {
        visitExprnode(exprn);
    }
    /**
     * The operation itself is visited before its operands, so the walk is pre-order, and operands
     * follow in list order.
     */
    public void visitOperationExprnode(Exprnode.Operation exprn) {
        visitExprnode(exprn);

        // Saving and restoring the outer iterator lets operations nest. After visiting the Product
        // inside Sum(a, Product(b, c)), the product's iterator is dropped and the sum's iterator
        // is current again. The finally block restores it even when a visit throws.
        ListIterator savedIter = currentOperandIterator;
        try {
            currentOperandIterator = exprn.getOperandList().listIterator();
            while (currentOperandIterator.hasNext()) {
                ((Exprnode)currentOperandIterator.next()).
                    acceptExprnodeVisitor(this);
            }
        }
        finally {
            currentOperandIterator = savedIter;
        }
    }
    public void visitFunctionCallOperationExprnode(Exprnode.FunctionCallOperation n) {
        visitOperationExprnode(n);
    }
    public void visitRelationalOperationExprnode(Exprnode.RelationalOperation n) {
        visitOperationExprnode(n);
    }
    public void visitEqualRelationalOperationExprnode(Exprnode.EqualRelationalOperation n) {
        visitRelationalOperationExprnode(n);
    }
    public void visitNotEqualRelationalOperationExprnode(Exprnode.NotEqualRelationalOperation n) {
        visitRelationalOperationExprnode(n);
    }
    public void visitLessRelationalOperationExprnode(Exprnode.LessRelationalOperation n) {
        visitRelationalOperationExprnode(n);
    }
    public void visitLessOrEqualRelationalOperationExprnode(Exprnode.LessOrEqualRelationalOperation n) {
        visitRelationalOperationExprnode(n);
    }
    public void visitGreaterRelationalOperationExprnode(Exprnode.GreaterRelationalOperation n) {
        visitRelationalOperationExprnode(n);
    }
    public void visitGreaterOrEqualRelationalOperationExprnode(Exprnode.GreaterOrEqualRelationalOperation n) {
        visitRelationalOperationExprnode(n);
    }
    public void visitMathOperationExprnode(Exprnode.MathOperation n) {
        visitOperationExprnode(n);
    }
    public void visitSumMathOperationExprnode(Exprnode.SumMathOperation n) {
        visitMathOperationExprnode(n);
    }
    public void visitDifferenceMathOperationExprnode(Exprnode.DifferenceMathOperation n) {
        visitMathOperationExprnode(n);
    }
    public void visitProductMathOperationExprnode(Exprnode.ProductMathOperation n) {
        visitMathOperationExprnode(n);
    }
    public void visitQuotientMathOperationExprnode(Exprnode.QuotientMathOperation n) {
        visitMathOperationExprnode(n);
    }
    public void visitRemainderMathOperationExprnode(Exprnode.RemainderMathOperation n) {
        visitMathOperationExprnode(n);
    }
    public void visitLogicOperationExprnode(Exprnode.LogicOperation n) {
        visitOperationExprnode(n);
    }
    public void visitAndLogicOperationExprnode(Exprnode.AndLogicOperation n) {
        visitLogicOperationExprnode(n);
    }
    public void visitOrLogicOperationExprnode(Exprnode.OrLogicOperation n) {
        visitLogicOperationExprnode(n);
    }
    public void visitNotLogicOperationExprnode(Exprnode.NotLogicOperation n) {
        visitLogicOperationExprnode(n);
    }
    public void visitReferenceOperationExprnode(Exprnode.ReferenceOperation n) {
        visitOperationExprnode(n);
    }
    public void visitSymbolExprnode(Exprnode.Symbol n) {
        visitExprnode(n);
    }
    public void visitVariableExprnode(Exprnode.Variable n) {
        visitSymbolExprnode(n);
    }
    public void visitFieldExprnode(Exprnode.Field n) {
        visitSymbolExprnode(n);
    }
    public void visitFunctionExprnode(Exprnode.Function n) {
        visitSymbolExprnode(n);
    }
    public void visitConstantExprnode(Exprnode.Constant n) {
        visitExprnode(n);
    }

	/**
	 * While an operand is being visited, this iterator sits just after it, so set() replaces the
	 * operand being visited, per ListIterator's contract. Calling next() here also advances the
	 * walk, so the sibling it returns will not be visited.
	 */
	public ListIterator getCurrentOperandIterator() {
		return currentOperandIterator;
	}
}
