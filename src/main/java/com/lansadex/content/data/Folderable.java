package com.lansadex.content.data;

import com.lansadex.content.data.error.DataException;
import com.lansadex.content.security.error.ContentSecurityException;

import java.io.Serializable;
import java.util.Collection;

import org.dom4j.Document;

/**
 * This interface is the public version of an attributable, sizeable repository
 * object.  It permits access to obvious data, and attempts to control the
 * scope of data manipulation.
 *
 */
public interface Folderable
extends Attributable, Versionable, Sizeable, KeyedAttributes, Serializable, Securable {

    /**
     * This method retrieves the container folder of a folderable object.
     * 
     * @return the container
     * @throws DataException if parent information cannot be retrieved
     */
    Folder getContainer()
    throws DataException;

    /**
     * This method retrieves the section folder of a folderable object.
     *
     * @return the section folder
     * @throws DataException if parent information cannot be retrieved
     */
    Folder getSectionFolder()
    throws DataException;

    /**
     * This method sets the container folder of a folderable object.
     *
     * @param newContainer the new container
     * 
     * @throws DataException if parent information cannot be retrieved
     */
    void setContainer(Folder newContainer)
    throws DataException;

    /**
     * This method returns the folder path names as an array, starting with
     * the outermost folder.
     *
     * @return A list of folder names
     * @throws DataException
     *           if the user is uninitialized or
     *           the parent folder hierarchy cannot be determined
     */
    String[] getPath()
    throws DataException;

    /**
     * This method returns the full path name of the receiver, with the folder
     * names joined by the given delimiter.
     *
     * @param delimiter the characters to use between each folder name; typically "/"
     * @return a full path for the receiver 
     * @throws DataException
     *           if the user is uninitialized or
     *           the parent folder hierarchy cannot be determined
     */
    String getPath(String delimiter)
    throws DataException;

    /**
     * This method returns the full path name of the receiver, with the names
     * joined by the given delimiter.
     *
     * @param delimiter the characters to put between every name
     * @return The full name of the receiver, including the path to it.
     * @throws DataException the name cannot be determined
     */
    String getPathName(String delimiter)
    throws DataException;

    /**
     * This method returns the folder path to the receiver as an array.
     *
     * Similar to getPath except the id's of the folders rather than their names
     * is used.
     *
     * @return A list of folder ids
     * @throws DataException if the parent folder hierarchy cannot be determined
     */
    String[] getPathIds()
    throws DataException;

    /**
     * This method returns the full path of the receiver by id, with the ids
     * joined by the given delimiter.
     *
     * Similar to getPath except uses id's of the folders rather than their names.
     *
     * @param delimiter the characters to put between each path element
     * @return a full path by id for the receiver
     * @throws DataException if the parent folder hierarchy cannot be determined
     */
    String getPathIds(String delimiter)
    throws DataException;

    /**
     * This method returns the system path name as an array.
     *
     * @return A list of folder names
     * @throws DataException if the parent folder hierarchy cannot be determined
     */
    String[] getSystemPath()
    throws DataException;

    /**
     * This method returns the full system path name of the receiver, with the
     * names joined by the given delimiter.
     *
     * @param delimiter the characters to use between each folder name; typically "/"
     * @return a full system path for the receiver
     * @throws DataException if the parent folder hierarchy cannot be determined
     */
    String getSystemPath(String delimiter)
    throws DataException;

    /**
     * Create and return a copy of the object that the receiver references.
     *
     * @return the copy
     * @throws DataException if the copy failed
     */
    Folderable copy()
    throws DataException, ContentSecurityException;

    /**
     * Reveal the user that "owns" the receiver.
     *
     * @return the user that owns this object
     * @throws DataException when ownership cannot be established
     */
    AccountUser getOwnerUser()
    throws DataException;

    /**
     * Change the user that "owns" the receiver.
     *
     * @param newOwnerUser the new owner of the object
     *
     * @throws DataException when ownership cannot be established
     */
    void setOwnerUser(AccountUser newOwnerUser)
    throws DataException, ContentSecurityException;

    /**
     * This method retrieves all portlet configurations associated with the
     * receiver.
     *
     * @return the Collection of PortletConfig objects
     * @throws DataException if for some reason the information cannot be
     * retrieved
     */
    Collection getAssociatedPortlets()
    throws DataException;

    /**
     * This method returns the PortletConfig "under construction" that is
     * associated with the receiver.
     *
     * @return the PortletConfig under construction
     * @throws DataException if for some reason the information cannot be
     * retrieved
     */
    PortletConfig getAssociatedPortletUnderConstruction()
    throws DataException;
    
    /**
     * This method retrieves the portlet configurations directly associated
     * with the receiver.
     *
     * @return the Collection of PortletConfig objects
     * @throws DataException if for some reason the information cannot be
     * retrieved
     */
    Collection getDirectAssociatedPortlets()
    throws DataException;

    /**
     * Creates a DOM4J view of the object.
     *
     * @return the DOM4J document from the object.
     */
    Document exportDocument()
    throws DataException;

    /**
     * This routine takes a document in as its entire state.
     *
     * @param document the source of information for the object
     */
    void importDocument(Document document)
    throws DataException;
    
    /**
     * Creates a String view of the object, complete with debugging information.
     *
     * @param startDepth the starting indentation
     * @return the text view of the object.
     */
    String debugString(String startDepth);

    /**
     * Attribute bit masks for folder elements.
     */
    public static final class Attributes {
        
        /**
         * A bit mask that marks the item as read-only.
         */
        static final public int READONLY = 1;
        
        /**
         * A bit mask that marks the item as system.
         */
        static final public int SYSTEM = 2;
        
        /**
         * A bit mask that marks the item as hidden.
         */
        static final public int HIDDEN = 4;
        
        /**
         * A bit mask that marks the item as archived.
         */
        static final public int ARCHIVED = 8;
        
        /**
         * All of the bit masks above combined.
         */
        static final public int all = READONLY | SYSTEM | HIDDEN | ARCHIVED;
    }
}
