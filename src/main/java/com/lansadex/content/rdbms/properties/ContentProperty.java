/*
 * Declares what each property type handler provides: its type code and value class, conversion of
 * a stored value into an in-memory object, archiving, and four validations over content types and
 * items.
 */
package com.lansadex.content.rdbms.properties;

import com.lansadex.content.rdbms.DbContentItem;
import com.lansadex.content.rdbms.DbContentType;
import com.lansadex.content.rdbms.DbObject;
import com.lansadex.content.rdbms.dao.ContentItemDAO;
import com.lansadex.content.rdbms.dao.ContentItemDAOA;
import com.lansadex.content.rdbms.dao.property.ContentValueDAO;

public interface ContentProperty {

    /**
     * Must equal the handler's slot in the ContentProperties table, because AbstractProperty's
     * content type validation compares it with each property's stored type.
     */
    public int getTypeCode();

    public Class getValueType();

    public Object getValue(ContentValueDAO valueDAO, DbObject.DAOContext context)
        throws Exception;

    public void archive(ContentItemDAO fromItem, ContentItemDAOA toItem, int propertyIndex)
        throws Exception;

    public void validate(DbContentType contentType, int propertyIndex)
        throws IllegalArgumentException;

    public void validate(DbContentType contentType, DbContentType expected, int propertyIndex)
        throws IllegalArgumentException;

    public void validate(DbContentItem contentItem, int propertyIndex)
        throws IllegalArgumentException;

    /**
     * Implementations throw IllegalArgumentException when a check fails.
     */
    public void validate(DbContentItem contentItem, DbContentItem expected, int propertyIndex)
        throws IllegalArgumentException;

}
