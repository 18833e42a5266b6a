package com.lansadex.content.template.hpslang.parse;

import com.lansadex.content.ContentSystem;
import com.lansadex.content.ImplementationManager;

import java.util.Collection;

/**
 * A SpecializerFactory which marks parse tree nodes as unrecognized.
 * <p>
 * When present in a SequentialSpecializerFactory, this factory will
 * always flag any element nodes it's asked to process.
 *
 * @see ElementSpecializer Element specialization.
 */
public class UnrecognizedSpecializerFactory
implements
    SpecializerFactory {

    /**
     * Constructs the UnrecognizedSpecializerFactory, here looking up
     * the node factory implementation.
     */
    public UnrecognizedSpecializerFactory() {

        // A lookup failure is only logged, which leaves nodeFactory null so that later specialize
        // calls fail with NullPointerException.
        try {
            // nodeFactory is static, so every construction overwrites the one instance shared by
            // all specializers.
            nodeFactory = (ParsenodeFactory)(ImplementationManager.
            getImplementationFor((parsenodeFactoryClass == null) ? (parsenodeFactoryClass = classForName("com.lansadex.content.template.hpslang.parse.ParsenodeFactory")) : parsenodeFactoryClass));
        }
        catch (Exception e) {
            ContentSystem.err.println(
                "UnrecognizedSpecializerFactory: failed to get node factory implementation: "
                + e);
        }
    }


    //
    // ANCESTRAL ABSTRACT AND OVERRIDDEN METHODS
    // ANCESTRAL ABSTRACT AND OVERRIDDEN METHODS
    //

    /**
     * Get an ElementSpecializer for any named element.
     *
     * @param tagname the tagname to be specialized
     * @return the ElementSpecializer for the named element
     */
    public ElementSpecializer getElementSpecializer(String tagname) {
        // Returns the same non-null specializer for every tag, so no later delegate in a
        // sequential factory is ever consulted.
        return theElementSpecializer;
    }

    /**
     * Get an AttributeSpecializer for any attribute.
     *
     * @param attrname the name of the attribute to be specialized
     * @param tagname the name of the containing element
     * @return the AttributeSpecializer for the named attribute
     */
    public AttributeSpecializer getAttributeSpecializer(
            String attrname, String tagname) {
        return theAttributeSpecializer;
    }

    /**
     * Element specializers for UnrecognizedSpecializerFactory
     * understand only one element - the UnrecognizedElement.
     */
    static class UnrecognizedElementSpecializer
    implements
        ElementSpecializer {

        /**
         * Take the original element node and turn it into an
         * UnrecognizedElement node.
         *
         * @param originalElement the original element node as produced by the parser.
         * @return the new element node.
         */
        public Parsenode.Element specializeElement(Parsenode.Element originalElement) {

            // Uses the static nodeFactory, which is set in the enclosing constructor; this works
            // only after at least one factory has been constructed successfully.
            Parsenode.Element replacementElement = nodeFactory.makeUnrecognizedElementNode();

            // Copies the original element's contents into the new unrecognized node.
            replacementElement.emport(originalElement);

            // The unknownTagname warning is added only when the copied tree has no problems yet,
            // so an unrecognized element never gets a second report on top of one already present.
            Collection problems = Problems.collectTreeProblems(
                replacementElement, 30);

            if (problems.size() == 0) {
                Problems.addWarning(replacementElement, "unknownTagname",
                        replacementElement.getStartTagSpan());
            }

            return replacementElement;
        }
    }

    /**
     * Attribute specializers for UnrecognizedSpecializerFactory
     * understand only one attribute - the UnrecognizedAttribute.
     */
    static class UnrecognizedAttributeSpecializer
    implements
        AttributeSpecializer {

        /**
         * Take the original attribute node and turn it into an
         * UnrecognizedAttribute node.
         *
         * @param originalAttr the original attribute node as produced by the parser.
         * @return the new attribute node.
         */
        public Parsenode.Attribute specializeAttribute(Parsenode.Attribute originalAttr) {

            Parsenode.Attribute replacementAttr = nodeFactory.makeUnrecognizedAttributeNode();

            // Copies the original attribute's contents into the new unrecognized node.
            replacementAttr.emport(originalAttr);

            Collection problems = Problems.collectTreeProblems(
                replacementAttr, 30);

            // As with elements, the warning is added only when no problem is already recorded in
            // the attribute's tree.
            if (problems.size() == 0) {
                Problems.addWarning( replacementAttr, "unknownAttribute",
                        replacementAttr.getAttributeNameSpan() );
            }

            return replacementAttr;
        }
    }

    /**
     * Shared ElementSpecializer instance.
     */
    private ElementSpecializer theElementSpecializer =
        new UnrecognizedElementSpecializer();

    /**
     * Shared AttributeSpecializer instance.
     */
    private AttributeSpecializer theAttributeSpecializer =
        new UnrecognizedAttributeSpecializer();

    /**
     * factory instance.
     */
    private static ParsenodeFactory nodeFactory;
        
    /**
     * Cached ParsenodeFactory class.
     */
    static Class parsenodeFactoryClass;

    /**
     * Replacement for Class.forName that throws NoClassDefFoundError.
     */
    static Class classForName(String className) {

        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException notFound) {
            // Turns the checked exception into an Error, so the lazy class lookups in field
            // initializers need no try block.
            throw new NoClassDefFoundError(notFound.getMessage());
        }
    }

}
