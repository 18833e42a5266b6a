package com.lansadex.content.data.impl;

import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataNotFoundException;
import com.lansadex.content.rdbms.DbDirectoryContent;
import com.lansadex.content.rdbms.DbDirectoryItem;

/**
 * Directory class information and static factory methods for directory objects.
 */
public abstract class RdbiDirectoryClass
{

    public abstract Class getInterface();

    /**
     * Creates a new object for the specified site.
     * @param siteRep The site.
     * @return The new object.
     */
    public abstract RdbiDirectoryObject createObject(RdbiSiteRep siteRep) throws DataException;

    /**
     * Retrieves an existing object for the specified site.
     * @param siteRep The site.
     * @param content The content for that object.
     * @return The object.
     */
    public abstract RdbiDirectoryObject getObject(RdbiSiteRep siteRep, DbDirectoryContent content) throws DataException;

    /**
     * Retrieves an existing archived object for the specified site.
     * @param siteRep The site.
     * @param archive The archive for that object.
     * @return The object.
     */
    public RdbiDirectoryObject getArchivedObject(RdbiSiteRep siteRep, DbDirectoryItem archive) throws DataException
    {
        throw new UnsupportedOperationException("Class does not support archived objects");
    }

    /**
     * Returns the directory class for the specified item type.
     * @param itemType The item type.
     * @return The directory class.
     */
    public static RdbiDirectoryClass getClass(int itemType)
        throws DataNotFoundException
    {
        // An out-of-range type is a programming error, while a known gap in the table means the
        // type is unsupported.
        if(itemType < 0 || itemType >= typeClasses.length)
            throw new IllegalArgumentException("Invalid itemType: " + itemType);
        if(typeClasses[itemType] == null)
            throw new DataNotFoundException("Unsupported itemType: " + itemType + " (" + DbDirectoryItem.Types.names.getName(itemType) + ")");
        return typeClasses[itemType];
    }

    private static final RdbiDirectoryClass[] typeClasses;

    static
    {
        // Types are indexed by number; unlisted slots such as 7 or 9 to 19 stay null and are
        // reported as unsupported.
        typeClasses = new RdbiDirectoryClass[DbDirectoryItem.Types.length];
        typeClasses[DbDirectoryItem.Types.FOLDER] = new RdbiFolder.DirectoryClass();
        typeClasses[DbDirectoryItem.Types.ENUMERATION] = new RdbiSelectionList.DirectoryClass();
        typeClasses[DbDirectoryItem.Types.CONTENT_TYPE] = new RdbiContentType.DirectoryClass();
        typeClasses[DbDirectoryItem.Types.CONTENT_ITEM] = new RdbiContentItem.DirectoryClass();
        typeClasses[DbDirectoryItem.Types.TEMPLATE] = new RdbiTemplate.DirectoryClass();
        typeClasses[DbDirectoryItem.Types.SCHEDULE_ITEM] = new RdbiScheduleItem.DirectoryClass();
        // Index 5 is the same account type that RdbiAccountUser uses for its domain lookups.
        typeClasses[DbDirectoryItem.Types.ACCOUNT_USER] = new RdbiAccountUser.DirectoryClass();
        typeClasses[DbDirectoryItem.Types.ACCOUNT_GROUP] = new RdbiAccountGroup.DirectoryClass();
        typeClasses[DbDirectoryItem.Types.PORTLET_CONFIG] = new RdbiPortletConfig.DirectoryClass();
        typeClasses[DbDirectoryItem.Types.COMMPORTLET_CONFIG] = new RdbiCommPortletConfig.DirectoryClass();
    }

}
