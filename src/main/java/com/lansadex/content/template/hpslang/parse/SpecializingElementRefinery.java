package com.lansadex.content.template.hpslang.parse;

import com.lansadex.content.ContentSystem;

/**
 * An ElementRefinery which does refining using a SpecializerFactory
 * to choose the specializer which gets to do the refining work.
 *
 * @see ElementSpecializer
 */
public class SpecializingElementRefinery
implements
    ElementRefinery {

    /**
     * Get the SpecializerFactory to be used when finding the
     * right ElementSpecializer to use to do refining.
     *
     * @return the SpecializerFactory being used to find specializers.
     */
    public SpecializerFactory getSpecializerFactory() {
        return specializerFactory;
    }

    /**
     * Set the SpecializerFactory to be used when finding the
     * right ElementSpecializer to use to do refining.
     *
     * @param factory the SpecializerFactory to use to find specializers.
     */
    public void setSpecializerFactory(SpecializerFactory factory) {
        specializerFactory = factory;
    }


    //
    // ANCESTRAL ABSTRACT AND OVERRIDDEN METHODS
    // ANCESTRAL ABSTRACT AND OVERRIDDEN METHODS
    //

    /**
     * Refine the original element into its replacement element.
     */
    public Parsenode.Element refineElement(Parsenode.Element originalElement) {

        // The factory has to be set before refining; it starts out null, and refining with no
        // factory set throws NullPointerException.
        SpecializerFactory specializerFactory = getSpecializerFactory();

        ElementSpecializer specializer = specializerFactory.
                getElementSpecializer(originalElement.getStartTagName());

                    //here, try to find a specializer for the
                    //particular tag that we're examining.

        Parsenode.Element replacementElement = null;

        // An unknown tag is kept as it is, with a warning attached and a line written to the error
        // stream, so the element is not deleted.
        if (null == specializer) {
                    //if a specializer hasn't been found, warn and keep
                    //the original element.

            Problems.addWarning(originalElement, "unknownTagname", null);

            replacementElement = originalElement;

            ContentSystem.err.println(
                "SpecializingElementRefinery.refineElement"
                + ": missing element specializer for element "
                + originalElement.getStartTagName() );

        }
        else {
                    //if a specializer is present, use it to do the specialization.
            replacementElement = specializer.specializeElement(originalElement);
        }

        return replacementElement;
    }

    /**
     * The specializer factory used to find the right ElementSpecializer
     * to do the work.
     */
    private SpecializerFactory specializerFactory;
}
