package com.lansadex.util.evaluator;

/**
 * A FixedResultEvaluator whose fixed result is null.
 */
public class RejectingEvaluator extends FixedResultEvaluator {
    
    /**
     * A null result makes SequencedEvaluatorBase move on to the next child, so this evaluator
     * never stops a sequence.
     */
    public RejectingEvaluator() {
        super( null );
    }
}
