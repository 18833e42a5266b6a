package com.lansadex.util.evaluator;

/**
 * A sequenced evaluator with a public add method.
 * Iterates a list of child evaluators, calling 'evaluate()' on each.
 * Returns the first Result object which is non-null.
 */
public class SequencedEvaluator extends SequencedEvaluatorBase {

    /**
     * This widens the protected base add to public; the base class itself gets children only
     * through subclasses.
     */
    public void add( Evaluator delegate ) {
        super.add( delegate );
    }
}
