package com.lansadex.content.data;

import java.util.ArrayList;
import java.util.List;

/**
 * This class provides a compound FolderSelector which selects if and only if
 * other folder selectors (simple or otherwise) accept or reject the proposed
 * folder element.
 *
 */
public abstract class FolderElementSelectorCompound
implements FolderElementSelector {

    /**
     * Each registered term is asked about the candidate; whether its answer
     * equals the term's sense is passed to accumulateMatch until that asks to
     * stop.  The result is then taken from getResult.
     *
     * @param candidate the folder element in question
     * @return true if selectable otherwise false
     */
    public synchronized boolean accepts(Folderable candidate) {

        // Resetting first matters because the result field is shared between calls;
        // synchronization keeps concurrent accepts calls from interleaving resets and updates on
        // that field.
        startSelection();
        for (int i = 0; i < termList.size(); ++i) {
            
            FolderElementSelector selector =
                (FolderElementSelector)termList.get(i);
            boolean answered = selector.accepts(candidate);

            // Comparing the answer to the sense lets a false-sensed term act as a negation: the
            // term counts as matching when its selector refuses.
            boolean matchResult =
                senseList.get(i).equals(new Boolean(answered));
            
            // Stopping early means later terms are never asked, so side effects in them, such as
            // the counting in FolderElementSelectorByClass, happen only for the terms actually
            // reached.
            if (accumulateMatch(matchResult))
                break;
        }

        return getResult();
    }

    /**
     * Call addSelector to add a selector term together with its sense.
     *
     * @param term a FolderSelector whose answers to questions will be used to
     * determine the result
     * @param sense intuitively, the sense of the term, where if it is "true"
     * and true is returned, or it is "false" and false is returned, it is
     * considered a "match."
     */
    public void addSelector(FolderElementSelector term, boolean sense) {
        termList.add(term);
        senseList.add(new Boolean(sense));
    }
    
    /**
     * Call addSelector to add a true-sensed selector term.
     *
     * @param term a FolderSelector whose answers to questions will be used to
     * determine the result
     */
    public void addSelector(FolderElementSelector term) {
        addSelector(term, true);
    }

    /**
     * This method is called once per selection process, before matching
     * commences.
     */
    protected abstract void startSelection();

    /**
     * This method accumulates a match from the elements added to the selector.
     *
     * @param aMatch whether it matches or not
     * @return true if matching should cease, otherwise false
     */
    protected abstract boolean accumulateMatch(boolean aMatch);

    /**
     * This method is called once per selection process, after matching
     * completes.
     *
     * @return the answer
     */
    protected abstract boolean getResult();

    // the set of registered terms
    private List termList = new ArrayList();
    /**
     * Kept parallel to termList: index i of each list describes the same term.
     */
    private List senseList = new ArrayList();
    
    /**
     * This very abstract class allows simple implementations of accumulators
     * that can reduce true-or-false values over their corresponding "sense."
     */
    abstract private static class SimpleBoolean
    extends FolderElementSelectorCompound {

        protected boolean result;

        private SimpleBoolean() {
            // Initializes the result so that getResult is defined even before the first selection.
            startSelection();
        }

        protected boolean getResult() {
            return result;
        }
    }

    /**
     * This subclass of FolderSelectorCompound returns positive only if all
     * accumulated terms match their sense.
     */
    public static class And extends SimpleBoolean {

        protected void startSelection() {
            // With no terms registered, And accepts everything.
            result = true;
        }

        protected boolean accumulateMatch(boolean aMatch) {

            if (!aMatch) {
                result = false;
                return true;
            }

            return false;
        }
    }

    /**
     * This subclass of FolderSelectorCompound returns positive if any of the
     * accumulated terms matches its sense.
     */
    public static class Or extends SimpleBoolean {

        protected void startSelection() {
            // With no terms registered, Or accepts nothing.
            result = false;
        }

        protected boolean accumulateMatch(boolean aMatch) {

            if (aMatch) {
                result = true;
                return true;
            }

            return false;
        }
    }
}
