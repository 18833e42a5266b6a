package com.lansadex.content.data;

/** 
 * Primary data types represent logical slots of particular kinds of
 * information.  For example, a NUMBER primary data type might represent an
 * integer slot that can hold a representable integer.
 *
 */
public interface PrimaryType
extends DataType {
    
    /**
     * This method yields the preferred internal class in which a primitive
     * type will be stored.
     * 
     * @return the class
     */
    Class getPreferredClass();
    
    /**
     * This method determines the maximum length which can be occupied by values
     * stored in this type.
     * 
     * @return the maximum length of the primary type
     */
    long getMaxLength();
}
