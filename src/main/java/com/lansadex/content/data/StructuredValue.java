/*
 * Defines a typed value made of properties that can be addressed by index or by name;
 * getPropertyIndex turns a name into its index. Values come back as Object, or converted to a
 * requested class through getPropertyValueAs, which has only an index overload.
 * checkRequiredProperties checks the required properties, with a strict flag.
 */
package com.lansadex.content.data;

import com.lansadex.content.data.error.DataException;

public interface StructuredValue extends TypedItem {
    StructuredType.Property getProperty(int index) throws DataException;

    StructuredType.Property getProperty(String name) throws DataException;

    int getPropertyIndex(String name) throws DataException;

    DataType getPropertyType(int index) throws DataException;

    DataType getPropertyType(String name) throws DataException;

    Object getPropertyValue(int index) throws DataException;

    Object getPropertyValue(String name) throws DataException;

    Object getPropertyValueAs(int index, Class type) throws DataException;

    void setPropertyValue(int index, Object value) throws DataException;

    void setPropertyValue(String name, Object value) throws DataException;

    void checkRequiredProperties(boolean strict) throws DataException;
}
