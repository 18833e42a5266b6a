package com.lansadex.content.template.hpslang.parse;

/**
 * A VisitingCompilerStage for which
 * {@link ElementRefinery ElementRefineries}
 * are used to do the processing work at element nodes in the
 * syntax tree.
 * <p>
 * While visiting, element processing proceeds by first getting an
 * ElementRefinery from getElementRefinery() and then calling refineElement()
 * for each visited element.
 * <p>
 * Refining itself is left to the ElementRefinery.  The client subclass merely
 * provides the ElementRefinery.
 *
 * @see VisitingCompilerStage
 * @see ElementRefinery
 */
public abstract class RefiningCompilerStage extends VisitingCompilerStage {


    //
    // ANCESTRAL ABSTRACT AND OVERRIDDEN METHODS
    // ANCESTRAL ABSTRACT AND OVERRIDDEN METHODS
    //

    /**
     * Process the element.
     * <p>
     * This implementation refines each element node using
     * an ElementRefinery.
     *
     * @param originalElement the original element node being refined.
     * @return the replacement element, or null to delete the
     * original element.
     */
    protected Parsenode.Element processElement(Parsenode.Element originalElement) {
        // A null replacement removes the element from its section and a different one replaces it
        // in place; returning the original leaves the section untouched.
        ElementRefinery refinery = getElementRefinery();

        Parsenode.Element replacementElement =
            refinery.refineElement(originalElement);

        if (null == replacementElement) {
            // Both the removal and the replacement go through the current section iterator, so
            // they are valid only while the visitor is positioned on this element.
            getCurrentSectionIterator().remove();
        }

        else if (replacementElement != originalElement) {
            getCurrentSectionIterator().set(replacementElement);
        }

        // The caller skips traversal into the element when it gets null, so the removed node's
        // children are never visited.
        return replacementElement;
    }

    /**
     * Get the ElementRefinery to use when refining each element node.
     */
    protected abstract ElementRefinery getElementRefinery();
}
