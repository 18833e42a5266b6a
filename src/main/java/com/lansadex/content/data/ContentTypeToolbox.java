package com.lansadex.content.data;

import com.lansadex.content.data.error.DataException;

import java.util.Iterator;
import java.util.List;

/**
  * Allows the creation of content types
  *
*/
public interface ContentTypeToolbox
{
  /**
    * Returns a newly created content type instance.
    */
  ContentType createContentType() throws DataException;

  /**
    * Returns the primary content types exposed by the content system.
    *
    * @see com.lansadex.content.data.DataType
    */
  Iterator getPrimaryTypes();

  /**
    * Search for a data type given a type key.
    *
    * @see com.lansadex.content.data.DataType
    */
  DataType getTypeByKey(String className);

  /**
    * Search for a data type given a class and, optionally, an object id.
    *
    * @see com.lansadex.content.data.DataType
    */
  DataType getTypeForClass(Class className);
  DataType getTypeForClass(Class className, long oid);

  /**
   * The name, value and type arrays are parallel; element i of each describes the same property.
   */
  List createPropertyList (ContentType type, String[] nameList, Object[] propList, String[] typeList) throws DataException;
  List updatePropertyList (ContentType type, String[] nameList, Object[] propList, String[] typeList) throws DataException;
  List updatePropertyList (ContentType type, List destination) throws DataException;
  List mergePropertyList (ContentType type, String[] nameList, Object[] propList, String[] typeList) throws DataException;
  List mergePropertyList (ContentType type, List destination) throws DataException;
}
