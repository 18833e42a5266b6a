package com.lansadex.content.data;

import com.lansadex.content.data.error.DataException;

/**
 *
 * A repository object that can be named.
 * 
 */
public interface Nameable {

    /**
     * @see #setName(String)
     */
    String getName() throws DataException;

    /**
     * This method returns the name of the object, or the default name if it
     * cannot be determined.
     * 
     * @param defaultName the name to return if an error occurs
     * @return the name
     */
    String getName(String defaultName);

    /**
     * This method sets the Nameable name.
     *
     * @param newName the desired new Name
     */
    void setName(String newName) throws DataException;

    /**
     * This method establishes the maximum length a string can be before it is
     * rejected for a name of this object type.
     *
     * @return the number of characters allowed
     */
    int getNameMaxLength();
    
    /**
     * This method obtains a string representation of the type identified by the
     * folder element.
     * 
     * @return the informal name of the type
     */
    String getTypeString() throws DataException;
}
