package com.lansadex.content.template.hpslang.parse;

/**
 * Interface for objects which know how to specialize parse tree nodes.
 */
public interface SpecializerFactory {

    /**
     * Get an ElementSpecializer for a named element.
     *
     * @param tagname the name of the element to be specialized
     * @return the ElementSpecializer for the named element, or null
     * if there is none available.
     */
    public ElementSpecializer getElementSpecializer(String tagname);

    /**
     * Get an AttributeSpecializer for a named attribute.
     *
     * @param attrname the name of the attribute to be specialized
     * @param tagname the name of the containing element
     * @return the AttributeSpecializer for the named attribute, or null
     * if there is none available.
     */
    public AttributeSpecializer getAttributeSpecializer(
            String attrname, String tagname);
}
