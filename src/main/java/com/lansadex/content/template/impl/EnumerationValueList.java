package com.lansadex.content.template.impl;

import com.lansadex.content.data.EnumeratedType;
import com.lansadex.content.data.error.DataException;
import com.lansadex.util.WrappedList;

import java.util.Iterator;
import java.util.List;

/**
 * Wraps a List with an EnumeratedType so that the containing list's
 * value can be separated from that of its components.  Using
 * EnumerationValueList, the value of the containing enumeration is the
 * list itself, and not just the intersection of the values of its components.
 */
public class EnumerationValueList extends WrappedList {

    /**
     * Construct EnumerationValueList and initialize with a free
     * list and an EnumeratedType.
     *
     * @param primary the list to be wrapped.
     * @param type the type of the containing enumeration.
     */
    public EnumerationValueList(List primary, EnumeratedType type) {
        super(primary);
        theType = type;
    }

    /**
     * Get the entire list contents as a string with zero or more
     * of component.toString() components with separating spaces.
     *
     * @return the String with components separated by spaces.
     */
    public String toString() {
        String result = "";
        String separator = "";
        for (Iterator iter = iterator(); iter.hasNext(); ) {
            // Builds the string by repeated concatenation, joining entries with single spaces; an
            // empty list gives "".
            result = result + separator + iter.next().toString();
            separator = " ";
        }
        return result;
    }

    /**
     * Check for equality.  Here for equality, the types should have
     * the same ids.  Lists for which this is true can be checked for
     * equality by the parent class.
     *
     * @param other the other List to compare.
     */
    public boolean equals(Object other) {

        boolean result = false;
        if (this == other) {
            result = true;
        }
        else {
            try {
                // A non-EnumerationValueList object makes this cast fail, and the comparison then
                // returns false.
                EnumerationValueList otherList = (EnumerationValueList)other;

                // Lists whose types have different ids are never equal, even when their entries
                // match; a DataException during the id check also yields false.
                if (!otherList.getType().equalIds(getType())) {
                    result = false;
                }
                else {
                    // hashCode is not overridden, so equal lists rely on the inherited hash.
                    result = super.equals(other);
                }
            }
            catch (ClassCastException e) {
                result = false;
            }
            catch (DataException e) {
                result = false;
            }
        }
        return result;
    }

    /**
     * get the type of this list.  The type will be the type of the
     * property in the data model.
     *
     * @return the EnumeratedType of the containing enumerated property.
     */
    public EnumeratedType getType() {
        return theType;
    }

    /**
     * the EnumeratedType of this list.
     */
    private EnumeratedType theType;
}
