package com.lansadex.content.template.hpslang.parse;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A SpecializerFactory which finds specializers using a set of
 * delegate SpecializerFactories.
 * <p>
 * The delegates consulted for specializers are consulted in the order
 * in which they are added.  First in, first out.
 * <p>
 * The delegates are administered using the following methods:
 * <ul>
 * <li> {@link #addFactory(SpecializerFactory)}
 * </ul>
 *
 * @see SpecializerFactory
 */
public class SequentialSpecializerFactory
implements
    SpecializerFactory {

    /**
     * Add a SpecializerFactory to the end of the consultation list.
     */
    public void addFactory(SpecializerFactory nextFactory) {
        factoryList.add(nextFactory);
    }


    //
    // ANCESTRAL ABSTRACT AND OVERRIDDEN METHODS
    // ANCESTRAL ABSTRACT AND OVERRIDDEN METHODS
    //

    /**
     * Get an ElementSpecializer for a named element.
     *
     * @param tagname the name of the element to be specialized
     * @return the ElementSpecializer for the named element, or null
     * if there is none available.
     */
    public ElementSpecializer getElementSpecializer(String tagname) {

        // Returns null when there are no delegates or when none of them supplies a specializer.
        ElementSpecializer specializer = null;
        Iterator factories = factoryList.iterator();
                    //iterate over the delegates looking for one that returns
                    //something other than null.

        while (factories.hasNext()) {
            SpecializerFactory factory =
                (SpecializerFactory)(factories.next());

            // The first delegate returning non-null wins, so a catch-all factory such as
            // UnrecognizedSpecializerFactory must be added last or it hides every later delegate.
            specializer = factory.getElementSpecializer(tagname);

            if (null != specializer) {
                break;
            }
        }

        return specializer;
    }

    /**
     * Get an AttributeSpecializer for a named attribute.
     *
     * @param attrname the name of the attribute to be specialized
     * @param tagname the name of the containing element
     * @return the AttributeSpecializer for the named attribute, or null
     * if there is none available.
     */
    public AttributeSpecializer getAttributeSpecializer(
            String attrname, String tagname) {

        // Same first-non-null rule as for elements; null is returned only if every delegate
        // declines.
        AttributeSpecializer specializer = null;

        Iterator factories = factoryList.iterator();
                    //iterate over the delegates looking for one that returns
                    //something other than null.

        while (factories.hasNext()) {
            SpecializerFactory factory =
                (SpecializerFactory)(factories.next());

            // The tag name is passed along so that delegates can choose an attribute specializer
            // per element.
            specializer = factory.getAttributeSpecializer(attrname, tagname);

            if (null != specializer) {
                break;
            }
        }

        return specializer;
    }

    /**
     * The list of delegate factories.
     */
    private List factoryList = new ArrayList();
}
