/*
 * Expression parse-tree nodes. Each concrete node class overrides acceptExprnodeVisitor to call
 * the one ExprnodeVisitor method for its own kind, which gives double dispatch over both the node
 * type and the visitor type. acceptVisitor is the entry point from the generic ParsenodeVisitor
 * route, and it switches to that expression-specific dispatch when the visitor also implements
 * ExprnodeVisitor. Operation nodes hold an ordered operand list of child expressions, symbol nodes
 * hold an identifier string and constant nodes hold an arbitrary value object. Each of these three
 * extends the inherited dumpString with its own indented data.
 */
package com.lansadex.content.template.hpslang.parse;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
Base implementation (standard, if you like) for the expression-parse tree
(exprnode) types whose interfaces are defined in the Exprnode hierarchy.
*/
public abstract class ExprnodeImpl extends ParsenodeImpl implements Exprnode {
    /**
     * An explicit serialVersionUID keeps the serialized form's version fixed instead of relying on
     * the default computed from the class structure; each nested class declares its own.
     */
    static final long serialVersionUID = -552205557682658146L;

    /**
     * Fallback for node classes that do not override it: only the generic visitExprnode is
     * reached. Every concrete class below overrides this, and a node class that does not cannot be
     * told apart from other expression nodes by a visitor.
     */
    public void acceptExprnodeVisitor(ExprnodeVisitor visitor) {
        visitor.visitExprnode(this);
    }

    public void acceptVisitor(ParsenodeVisitor visitor) {
        // A visitor that implements both interfaces gets the specific per-kind method. A plain
        // ParsenodeVisitor gets the handling inherited from ParsenodeImpl, so expression nodes
        // still appear to it as ordinary parse nodes.
        if (visitor instanceof ExprnodeVisitor) {
            acceptExprnodeVisitor((ExprnodeVisitor)visitor);
        }
        else {
            super.acceptVisitor(visitor); // treat like an ordinary parsenode
        }
    }

    //---------------------- nested classes for each type of exprnode --------

    public static class EmptyImpl extends ExprnodeImpl implements Empty {
        static final long serialVersionUID = 148782299916259416L;
        /**
         * Empty nodes carry no data, so the visitor method called here is the only thing that
         * distinguishes them.
         */
        public void acceptExprnodeVisitor(ExprnodeVisitor visitor) {
            visitor.visitEmptyExprnode(this);
        }
    }

    //----------- Operation ------

    /**
    Basic implementation of an Exprnode.Operation: the implementation classes
    for the remaining operation exprnodes subclass from this.
    */
    public static abstract class OperationImpl extends ExprnodeImpl
        implements Operation {
        public OperationImpl () {
            // The operand list starts empty and is never replaced, and there is no setter. Filling
            // or reordering operands therefore means changing the list that getOperandList
            // returns.
            operandList = new ArrayList();
        }

        //--------------------- Operation interface implementation

        public List getOperandList() {
            // Returns the field itself, not a copy, so changes made through it are changes to this
            // node.
            return operandList;
        }
        //--------------------- ExprnodeImpl overrides

        public void acceptExprnodeVisitor(ExprnodeVisitor visitor) {
            // Subclasses override this with a more specific visitor method; ExprnodeVisitorBase
            // routes those back to visitOperationExprnode, where the operands get walked.
            visitor.visitOperationExprnode(this);
        }

        // override ParsenodeImpl
        public String dumpString(String prefix) {
            // Starts from the inherited dump for this node, then appends one entry per operand.
            String result = super.dumpString(prefix);

            Iterator iter = getOperandList().iterator();
            // With no operands the loop is skipped and prefix is left unchanged, so the dump is
            // exactly the inherited one.
            if (iter.hasNext()) {
                // Each nesting level adds ". " to the prefix. For prefix P the operand lines start
                // with "P. operand 0: " and a grandchild's lines with "P. . ", so depth shows as
                // repeated dots.
                prefix += ". ";
                int i = 0;
                while (iter.hasNext()) {
                    // Each operand is cast to ExprnodeImpl to reach toString(prefix), so an
                    // operand of any other class makes this throw ClassCastException. The index
                    // counts from 0 in list order.
                    result += prefix + "operand " + i + ": " +
                        ((ExprnodeImpl)iter.next()).toString(prefix);
                    i++;
                }
            }
            return result;
        }

        /* member data */

        List operandList;

        static final long serialVersionUID = 7097856789743182917L;
    }

    /**
     * Function-call node: its operand list and dump come from OperationImpl, and it changes only
     * which visitor method is called.
     */
    public static class FunctionCallOperationImpl extends OperationImpl
        implements FunctionCallOperation {
        public void acceptExprnodeVisitor(ExprnodeVisitor visitor) {
            visitor.visitFunctionCallOperationExprnode(this);
        }
        static final long serialVersionUID = -3725986950480825677L;
    }

    //----------- RelationalOperation ------

    public static abstract class RelationalOperationImpl extends OperationImpl
        implements RelationalOperation {
        // no extra nodedata
        static final long serialVersionUID = -5626182579713961315L;
    }

    /**
     * This and the next five relational classes differ only in the visitor method they call. Their
     * operands and operand order come from OperationImpl, and ExprnodeVisitorBase routes each one
     * through visitRelationalOperationExprnode.
     */
    public static class EqualRelationalOperationImpl
        extends RelationalOperationImpl
        implements EqualRelationalOperation {
        public void acceptExprnodeVisitor(ExprnodeVisitor visitor) {
            visitor.visitEqualRelationalOperationExprnode(this);
        }
        static final long serialVersionUID = 6597458323476150669L;
    }

    public static class NotEqualRelationalOperationImpl
        extends RelationalOperationImpl
        implements NotEqualRelationalOperation {
        public void acceptExprnodeVisitor(ExprnodeVisitor visitor) {
            visitor.visitNotEqualRelationalOperationExprnode(this);
        }
        static final long serialVersionUID = -425126032768715072L;
    }

    public static class LessRelationalOperationImpl
        extends RelationalOperationImpl
        implements LessRelationalOperation {
        public void acceptExprnodeVisitor(ExprnodeVisitor visitor) {
            visitor.visitLessRelationalOperationExprnode(this);
        }
        static final long serialVersionUID = -8558221779934612540L;
    }

    public static class LessOrEqualRelationalOperationImpl
        extends RelationalOperationImpl
        implements LessOrEqualRelationalOperation {
        public void acceptExprnodeVisitor(ExprnodeVisitor visitor) {
            visitor.visitLessOrEqualRelationalOperationExprnode(this);
        }
        static final long serialVersionUID = -778435834466811804L;
    }

    public static class GreaterRelationalOperationImpl
        extends RelationalOperationImpl
        implements GreaterRelationalOperation {
        public void acceptExprnodeVisitor(ExprnodeVisitor visitor) {
            visitor.visitGreaterRelationalOperationExprnode(this);
        }
        static final long serialVersionUID = 7191690766433507379L;
    }

    public static class GreaterOrEqualRelationalOperationImpl
        extends RelationalOperationImpl
        implements GreaterOrEqualRelationalOperation {
        public void acceptExprnodeVisitor(ExprnodeVisitor visitor) {
            visitor.visitGreaterOrEqualRelationalOperationExprnode(this);
        }
        static final long serialVersionUID = 3581671410430408783L;
    }

    //----------- MathOperation ------

    public static abstract class MathOperationImpl extends OperationImpl
        implements RelationalOperation {
        // no extra nodedata
        static final long serialVersionUID = -5033011244480018085L;
    }

    /**
     * This and the next four math classes likewise differ only in the visitor method called;
     * ExprnodeVisitorBase routes each one through visitMathOperationExprnode before walking the
     * operands.
     */
    public static class SumMathOperationImpl
        extends MathOperationImpl
        implements SumMathOperation {
        public void acceptExprnodeVisitor(ExprnodeVisitor visitor) {
            visitor.visitSumMathOperationExprnode(this);
        }
        static final long serialVersionUID = 4145854060786019748L;
    }

    public static class DifferenceMathOperationImpl
        extends MathOperationImpl
        implements DifferenceMathOperation {
        public void acceptExprnodeVisitor(ExprnodeVisitor visitor) {
            visitor.visitDifferenceMathOperationExprnode(this);
        }
        static final long serialVersionUID = -3698774480169755569L;
    }

    public static class ProductMathOperationImpl
        extends MathOperationImpl
        implements ProductMathOperation {
        public void acceptExprnodeVisitor(ExprnodeVisitor visitor) {
            visitor.visitProductMathOperationExprnode(this);
        }
        static final long serialVersionUID = -3268852191309188726L;
    }

    public static class QuotientMathOperationImpl
        extends MathOperationImpl
        implements QuotientMathOperation {
        public void acceptExprnodeVisitor(ExprnodeVisitor visitor) {
            visitor.visitQuotientMathOperationExprnode(this);
        }
        static final long serialVersionUID = -2855361296829448085L;
    }

    public static class RemainderMathOperationImpl
        extends MathOperationImpl
        implements RemainderMathOperation {
        public void acceptExprnodeVisitor(ExprnodeVisitor visitor) {
            visitor.visitRemainderMathOperationExprnode(this);
        }
        static final long serialVersionUID = 505995615567557694L;
    }

    //----------- LogicOperation ------

    public static abstract class LogicOperationImpl extends OperationImpl
        implements LogicOperation {
        // no extra nodedata
        static final long serialVersionUID = -4153982728462613323L;
    }

    /**
     * This and the next two logic classes differ only in the visitor method called;
     * ExprnodeVisitorBase routes each one through visitLogicOperationExprnode.
     */
    public static class AndLogicOperationImpl
        extends LogicOperationImpl
        implements AndLogicOperation {
        public void acceptExprnodeVisitor(ExprnodeVisitor visitor) {
            visitor.visitAndLogicOperationExprnode(this);
        }
        static final long serialVersionUID = 7061707335830337407L;
    }

    public static class OrLogicOperationImpl
        extends LogicOperationImpl
        implements OrLogicOperation {
        public void acceptExprnodeVisitor(ExprnodeVisitor visitor) {
            visitor.visitOrLogicOperationExprnode(this);
        }
        static final long serialVersionUID = 3450871940427351157L;
    }

    public static class NotLogicOperationImpl
        extends LogicOperationImpl
        implements NotLogicOperation {
        public void acceptExprnodeVisitor(ExprnodeVisitor visitor) {
            visitor.visitNotLogicOperationExprnode(this);
        }
        static final long serialVersionUID = 3450871940427351157L;
    }

    //----------- other operations ------

    public static class ReferenceOperationImpl
        extends OperationImpl
        implements ReferenceOperation {
        /**
         * The operands of a reference node are walked like those of any other operation; its own
         * visitor method is the only difference.
         */
        public void acceptExprnodeVisitor(ExprnodeVisitor visitor) {
            visitor.visitReferenceOperationExprnode(this);
        }
        static final long serialVersionUID = -202650506203445558L;
    }

    //----------- Symbol ------

    public static abstract class SymbolImpl extends ExprnodeImpl
        implements Symbol {
        //--------------------- Symbol interface implementation

        public String getIdentifier() {
            return identifier;
        }
        public String setIdentifier(String identifier) {
            // Returns the value just stored, so a caller can assign and use it in one expression;
            // a null is stored as given.
            return this.identifier = identifier;
        }

        //--------------------- ExprnodeImpl overrides

        public void acceptExprnodeVisitor(ExprnodeVisitor visitor) {
            // The Variable, Field and Function subclasses override this, and the base visitor
            // routes them back through visitSymbolExprnode.
            visitor.visitSymbolExprnode(this);
        }

        // override ParsenodeImpl
        public String dumpString(String prefix) {
            String result = super.dumpString(prefix);
            prefix += ". ";
            // The identifier is written inside quotes, so for prefix P and identifier x the line
            // is P. identifier: "x". A null identifier shows as "null" inside the quotes, because
            // string concatenation turns null into that text.
            result += prefix + "identifier: \"" + identifier + "\"";
            return result;
        }

        /* member data */
        private String identifier; // the identifier that this references
        static final long serialVersionUID = 1126169400050237851L;
    }

    /**
     * Variable, field and function nodes share SymbolImpl's identifier and dump; only the visitor
     * method they call differs.
     */
    public static class VariableImpl extends SymbolImpl implements Variable {
        public void acceptExprnodeVisitor(ExprnodeVisitor visitor) {
            visitor.visitVariableExprnode(this);
        }
        static final long serialVersionUID = -2337366895647202927L;
    }

    public static class FieldImpl extends SymbolImpl implements Field {
        public void acceptExprnodeVisitor(ExprnodeVisitor visitor) {
            visitor.visitFieldExprnode(this);
        }
        static final long serialVersionUID = 3116746935854852079L;
    }

    public static class FunctionImpl extends SymbolImpl implements Function {
        public void acceptExprnodeVisitor(ExprnodeVisitor visitor) {
            visitor.visitFunctionExprnode(this);
        }
        static final long serialVersionUID = 2760085855930511447L;
    }

    //----------- Constant ------

    public static class ConstantImpl extends ExprnodeImpl implements Constant {
        //--------------------- Constant interface implementation

        public Object getValue() {
            return value;
        }
        public void setValue(Object value) {
            // Kept by reference exactly as given; nothing checks the value's type, and null is
            // accepted.
            this.value = value;
        }

        //--------------------- ExprnodeImpl overrides

        public void acceptExprnodeVisitor(ExprnodeVisitor visitor) {
            visitor.visitConstantExprnode(this);
        }

        // override ParsenodeImpl
        public String dumpString(String prefix) {
            String result = super.dumpString(prefix);
            prefix += ". ";
            // The value is appended through string concatenation, so the dump shows its toString()
            // text, or "null" when no value was set.
            result += prefix + "value: " + value;
            return result;
        }

        //--------------------- members

        private Object value;

        static final long serialVersionUID = 7723957399904400426L;

    }
}
