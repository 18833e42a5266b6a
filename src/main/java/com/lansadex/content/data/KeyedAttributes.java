package com.lansadex.content.data;

import com.lansadex.content.data.error.DataException;

import java.util.Set;

/**
 *
 * This interface is used to access attributes using a key.
 * 
 */
public interface KeyedAttributes {
    /**
     * This method allows you to store a new keyed attribute.  Values are
     * keyed and can be retrieved by getKeyedAttribute(Object).
     *
     * @param key the key to store
     * @param value the value to store
     * @return the old value, or null if none
     * @throws DataException if the keys or values are not semantically correct
     */
    Object setKeyedAttribute(Object key, Object value) throws DataException;

    /**
     * Determines whether information exists for a key, or not.
     *
     * @param key the key to lookup
     * @return true if there is a value or else false
     */
    boolean hasKeyedAttribute(Object key) throws DataException;

    /**
     * Gets all the keys visible to getKeyedAttribute()
     *
     * @return a java.util.Set of the keys
     */
    Set getKeyedAttributesKeySet() throws DataException;

    /**
     * This method returns the keyed attribute value object for the specified
     * key, or null if no mapping for the key exists.
     *
     * @param key the key to look up
     * @return the Object bound to the key
     */
    Object getKeyedAttribute(Object key) throws DataException;

    /**
     * This method removes the specified key value pair.  It returns the
     * object value that was stored under that key, or null.
     *
     * @param key the key to map to the value to remove
     * @return the existing mapped value
     */
    Object removeKeyedAttribute(Object key) throws DataException;

    /**
     * This method returns the keyed attribute object for the specified key as in
     * getKeyedAttribute() (above), however, the search is performed upwards in the
     * inheritance hierarchy.
     *
     * @param key the key to look for
     * @return the value associated with the key
     */
    Object getInheritedKeyedAttribute(Object key) throws DataException;

    /**
     * This method traces the hierarchy for the specified key as in
     * getInheritedKeyedAttribute, but returns the owner of the key instead
     * of its value.
     *
     * @param key they key to lookup
     * @return the owner of the key
     */
    KeyedAttributes getInheritedKeyedAttributeOwner(Object key) throws DataException;
}
