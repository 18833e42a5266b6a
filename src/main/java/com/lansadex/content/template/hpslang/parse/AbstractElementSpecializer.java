package com.lansadex.content.template.hpslang.parse;

import java.util.ListIterator;

/**
 * An element specializer that uses classes to handle specialization.
 */

public abstract class AbstractElementSpecializer implements ElementSpecializer {

  public AbstractElementSpecializer() {
    super();
  }

  /**
   * Specializes an element.
   * <br>Specialization includes creating a specialized element, merging problem lists, specializing attributes on the element (via #specializeAttributeList), and validating that the element satisfies its role requirement.
   * @param originalElement the element to be specialized.
   * @return a new element, or the original one if no changes were needed; <code>null</code> if the element could not be specialized.
   */
  public Parsenode.Element specializeElement( Parsenode.Element originalElement ) {
    // A null result skips attribute specialization and role checks and is returned as is, so
    // callers must handle null.
    Parsenode.Element replacementElement = generateElement( originalElement );

    if ( null != replacementElement ) {
      // Problems and other state are copied from the original only when a new element was made;
      // importing into itself is skipped.
      if ( originalElement != replacementElement )
        replacementElement.emport( originalElement );

      // Attributes are specialized after the element is chosen so that generateAttribute sees the
      // replacement as the parent.
      specializeAttributeList( replacementElement );
      // Runs after every attribute has had checkForRole, so role requirements see the final
      // attribute list.
      checkRolesSatisfied( replacementElement );
    }

    return replacementElement;
  }

  /**
   * Specializes a list of attributes from an element in-place. Attributes are replaced by their specialized versions as needed, attributes which cannot be specialized are deleted, and attributes which need no change are left alone.
   * @param element an element whose attributes are to be specialized; not <code>null</code>.
   */
  protected void specializeAttributeList( Parsenode.Element element ) {
    // The list is edited through this iterator; changing it directly while iterating would throw a
    // concurrent modification error.
    ListIterator iter = element.getAttributeList().listIterator();

    while ( iter.hasNext() ) {
      Parsenode.Attribute originalAttr = (Parsenode.Attribute) iter.next();
      Parsenode.Attribute replacementAttr = generateAttribute( originalAttr, element );

      // Removal and replacement happen at the current iterator position, so the order of kept
      // attributes is preserved.
      if ( null == replacementAttr )
        iter.remove();
      else if ( originalAttr != replacementAttr )
        iter.set( replacementAttr );

      // Removed attributes get no role check; checkForRole requires a non-null attribute.
      if ( null != replacementAttr )
        checkForRole( replacementAttr, element );
    }
  }

  /**
   * Creates the specialized version of an element (if any) for the given element. This method should use the non-specialized factory for this element to create a tree node of the specialized kind.
   * @param originalElement an original element to be turned in to a specialized element.
   * @return an element which might be the given element or a new one; <code>null</code> if the element can't be specialized.
   */
  protected abstract Parsenode.Element generateElement( Parsenode.Element originalElement );

  /**
   * Creates the specialized version of an Attribute (if any) for the given attribute. This method should use the non-specialized factory for this attribute to create a tree node of the specialized kind.
   * @param originalAttr the original attribute.
   * @param parentElem the parent element of the orginal attribute.
   * @return an attribute which might be the given attribute or a new one; <code>null</code> if the attribute can't be specialized. This return value will be passed to #checkForRole for attribute role verification.
   */
  protected abstract Parsenode.Attribute generateAttribute( Parsenode.Attribute originalAttr, Parsenode.Element parentElem );

  /**
   * Verifies whether an attribute fills some role. In the base implementation this merely checks that the attribute's problem list is empty, and if so applies an unused-attribute warning.
   * @param currAttr the (possibly new) attribute to be checked for role. Can't be <code>null</code>.
   * @param parentElem the element owning the attribute.
   */
  protected void checkForRole( Parsenode.Attribute currAttr, Parsenode.Element parentElem ) {
    // An attribute with no problems is taken as one no role claimed, and gets the unused warning;
    // attributes already carrying problems are left as they are.
    if ( 0 == currAttr.getProblemList().size() )
      applyUnusedAttributeWarning( currAttr );
  }

  /**
   * Verifies that an element has at least one attribute for each of its required roles. In the base implementation this does nothing. It should be overridden to generate a warning when a role is not satisfied.
   * @param element the element to be checked for role satisfaction.
   */
  protected void checkRolesSatisfied( Parsenode.Element element ) {
  }

  /**
   * Convenience method to apply a warning to a particular attribute about when that attribute was ignored.
   * @param attr Attribute that should have a warning applied to the problem list.
   */
  protected void applyUnusedAttributeWarning( Parsenode.Attribute attr ) {
    Problems.addWarning( attr, "unusedAttribute", null );
  }

  /**
   * Convenience method to apply a warning to a particular attribute when it duplicates another attribute.
   * @param attr Attribute that should have a warning applied to the problem list.
   */
  protected void applyDuplicateAttributeWarning( Parsenode.Attribute attr ) {
    Problems.addWarning( attr, "duplicateAttributeName", null );
  }

}
