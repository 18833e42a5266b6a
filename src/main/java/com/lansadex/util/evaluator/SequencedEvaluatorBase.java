package com.lansadex.util.evaluator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A sequence of child evaluators.
 * Iterates a list of child evaluators, calling 'evaluate()' on each.
 * Returns the first Result object which is non-null.
 */
public class SequencedEvaluatorBase implements Evaluator {
    
    /**
     * For each contained evaluator, in the order added:
     *    Call evaluator.evaluate( primitive ),
     *    if the Result is non-null, return it.
     * @param primitive the primitive to evaluate
     * See also {@link Evaluator#evaluate( Primitive )}
     */
    public Result evaluate( Primitive primitive ) {
        Result result = null;
        // The loop stops at the first non-null result, so later children are not called; an empty
        // list returns null.
        for( Iterator iter = evaluatorList.iterator(); ( iter.hasNext() ) && ( null == result ); ) {
            Evaluator evaluator = (Evaluator)iter.next();
            result = evaluator.evaluate( primitive );
        }
        return result;
    }
    
    /**
     * Adds the given evaluator to the list.
     */
    protected void add( Evaluator delegate ) {
        // Null is not checked here; a null entry would throw NullPointerException when evaluate
        // reaches it.
        evaluatorList.add( delegate );
    }
    
    /**
     * Insertion order is evaluation order.
     */
    private final List evaluatorList = new ArrayList(2);
}
