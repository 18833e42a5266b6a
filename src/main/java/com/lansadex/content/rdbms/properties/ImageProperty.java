/*
 * Handles image properties as a kind of file property, with its own type code and DbImage as the
 * value class. Archiving is inherited unchanged from FileProperty, while reading and validating
 * are overridden to produce and check DbImage objects.
 */
package com.lansadex.content.rdbms.properties;

import com.lansadex.content.rdbms.DbContentItem;
import com.lansadex.content.rdbms.DbImage;
import com.lansadex.content.rdbms.DbObject;
import com.lansadex.content.rdbms.dao.property.ContentValueDAO;
import com.lansadex.content.rdbms.dao.property.FileValueDAO;

final class ImageProperty
  extends FileProperty
{
  static Class dbImageClass;
  
  public int getTypeCode()
  {
    return 4;
  }
  
  public Class getValueType()
  {
    // Loads DbImage on first use and caches it in its own static field, separate from
    // FileProperty's cache.
    return dbImageClass == null ? (dbImageClass = classForName("com.lansadex.content.rdbms.DbImage")) : dbImageClass;
  }
  
  public Object getValue(ContentValueDAO value, DbObject.DAOContext context)
    throws Exception
  {
    if (value.getValue() == null) {
      return null;
    }
    DbImage dbValue = new DbImage();
    
    dbValue.assignFromDAO((FileValueDAO)value, context);
    
    return dbValue;
  }
  
  public void validate(DbContentItem contentItem, int index)
    throws IllegalArgumentException
  {
    // Calls FileProperty.validate first, which runs the base checks and validates the value
    // through a DbFile cast. Only after that is the value checked as a DbImage.
    super.validate(contentItem, index);
    
    DbImage image = (DbImage)contentItem.values.get(index);
    if (image == null) {
      return;
    }
    image.validate(contentItem, index);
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
