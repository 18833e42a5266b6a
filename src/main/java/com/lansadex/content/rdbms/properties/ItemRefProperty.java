/*
 * Handles properties that reference other content items, converting a stored ItemValueDAO into a
 * DbItemRef and validating it. The stored value is treated as a List of references, and the
 * DbItemRef class is loaded by name once and cached statically.
 */
package com.lansadex.content.rdbms.properties;

import com.lansadex.content.rdbms.DbContentItem;
import com.lansadex.content.rdbms.DbItemRef;
import com.lansadex.content.rdbms.DbObject;
import com.lansadex.content.rdbms.dao.property.ContentValueDAO;
import com.lansadex.content.rdbms.dao.property.ItemValueDAO;

import java.util.List;

final class ItemRefProperty
  extends AbstractProperty
{
  static Class dbItemRefClass;
  
  public int getTypeCode()
  {
    return 6;
  }
  
  public Class getValueType()
  {
    return dbItemRefClass == null ? (dbItemRefClass = classForName("com.lansadex.content.rdbms.DbItemRef")) : dbItemRefClass;
  }
  
  public Object getValue(ContentValueDAO value, DbObject.DAOContext context)
    throws Exception
  {
    List items = (List)value.getValue();
    // Both a null list and an empty list read as no value. For example, an item whose reference
    // list has zero entries yields null, not an empty DbItemRef.
    if ((items == null) || (items.isEmpty())) {
      return null;
    }
    DbItemRef dbValue = new DbItemRef();
    
    dbValue.assignFromDAO((ItemValueDAO)value, context);
    
    return dbValue;
  }
  
  public void validate(DbContentItem contentItem, int index)
    throws IllegalArgumentException
  {
    super.validate(contentItem, index);
    
    DbItemRef itemRef = (DbItemRef)contentItem.values.get(index);
    // Null values skip the DbItemRef check but still went through the inherited validation above.
    if (itemRef == null) {
      return;
    }
    itemRef.validate(contentItem, index);
  }
  
  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
