package com.lansadex.content.data;

import com.lansadex.content.ContentException;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.publish.Publisher;

import java.io.PrintStream;
import java.net.URL;
import java.util.Date;
import java.util.Set;

/**
 * This interface is an extension for Unique Items that can be published.
 *
 */
public interface Publishable 
    extends Nameable, Unique {

    /**
     * This method retrieves the item target to publish to.  It may be null.
     * @return the publishing target the item has been assigned or null
     */
    String getTarget()
        throws DataException;

    /**
     * This method sets the item target.
     * @param itemTarget the target for the item being published.
     */
    void setTarget(String itemTarget)
    throws DataException;

    /**
     * This method establishes whether a Publishable has a valid known
     * publisher.
     * 
     * @return true if the publishable can be published
     */
    boolean isPublishable()
    throws DataException;

    /**
     * This method lets an item notify itself when it has been published.
     * 
     * @param publishUrl the URL that represents the item in the publish
     * environment.
     * @param transferUrl the URL that represents the item in transfer
     */
    void published(URL publishUrl, URL transferUrl)
    throws DataException;
    
    
    /**
     * This method notifies the item that it has become expired.
     * 
     * @param diddle the expiration flag
     */
    void expired(boolean diddle)
    throws DataException;


    /**
     * This method notifies the item that it is no longer expired.
     * 
     * @param publishUrl the URL that represents the item in the publish
     * environment.
     * @param transferUrl the URL that represents the item in transfer
     */
    void unexpired(URL publishUrl, URL transferUrl)
    throws DataException;

    /**
     * This method retrieves the date this item was last published.  If the
     * item has not been published, it returns null.
     *
     * @return the date this item was last published
     */
    Date getPublishedDate()
    throws DataException;

    /**
     * This method retrieves the last URL this item was published to.
     *
     * @return the last URL that the item was published to
     */
    URL getLastPublishedUrl()
    throws DataException;

    /**
     * This method retrieves the last transfer URL of this item.
     *
     * @return the last URL that the item was transferred to
     */
    URL getLastPublishedTransferUrl()
    throws DataException;
    
    /**
     * This method retrieves the last user that published the item.  If the
     * item has not yet been published, return null.
     *
     * @return the last user to publish the item
     */
    AccountUser getPublishedUser()
    throws DataException;
    
    /**
     * This method retrieves the set of all dependencies of the receiver.
     * 
     * @return a set of all dependencies.
     */
    Set getDependencies()
    throws DataException;


    /**
     * This method returns the publisher used for publishing this item.
     *
     * @return the item's default publisher
     * @see #isPublishable
     * @see #publish
     * @see #expire
     */
    Publisher getPublisher();
    
    /**
     * This method publishes the item in its default location.
     *
     * @throws ContentException if something went wrong
     */
    void publish()
    throws ContentException;
    
    /**
     * This method publishes the item in its default location, writing
     * output to out.
     *
     * @param out the location to write information on what happened
     */
    void publish(PrintStream out)
    throws ContentException;

    /**
     * This method publishes the item in the preview location, and returns a URL
     * to that location.
     *
     * @return the URL that points to the preview location
     * @throws ContentException if something went wrong
     */
    URL preview()
    throws ContentException;

    /**
     * This method publishes the item in the preview location, and returns a URL
     * to that location, writing output to out.
     *
     * @param out the location to write information on what happened
     * @return the URL that points to the preview location
     */
    URL preview(PrintStream out)
    throws ContentException;

    /**
     * This method expires the item.
     *
     * @throws ContentException if something went wrong
     */
    void expire()
    throws ContentException;

    /**
     * This method expires the item, writing output to out.
     *
     * @param out the message road
     * @throws ContentException if something went wrong
     */
    void expire(java.io.PrintStream out)
    throws ContentException;

    /**
     * This method "unexpires" the item.
     *
     * @throws ContentException if something went wrong
     */
    void unexpire()
    throws ContentException;

    /**
     * This method unexpires the item, writing output to out.
     *
     * @param out the message sink
     * @throws ContentException if something went wrong
     */
    void unexpire(java.io.PrintStream out)
    throws ContentException;

    /**
     * This method determines whether the object is expired.
     *
     * @return true if this Publishable is found to be expired, false otherwise
     */
    boolean isExpired()
    throws DataException;

    /**
     * This method determines whether the expiration of this Publishable has
     * been published.
     *
     * @return true if the expiration has been published, false otherwise
     */
    boolean isExpiredPublished()
    throws DataException;

    /**
     * This method checks whether the object is expired.
     *
     * @param loadDepth the load flag
     */
    void checkExpiration(boolean loadDepth)
    throws DataException;

    /**
     * This method returns the publishing URL, or returns null.
     *
     * @return the publishing URL or null
     */
    URL getPublishingUrl()
    throws DataException;

    /**
     * This method returns the preview URL, or returns null.
     *
     * @return the preview URL
     */
    URL getPreviewUrl()
    throws DataException;

    /**
     * @see #getPublishingUrl
     * (except that it is used for the transfer).
     */
    URL getPublishingTransferUrl()
    throws DataException;

    /**
     * @see #getPreviewUrl
     * (except that it is used for the transfer).
     */
    URL getPreviewTransferUrl()
    throws DataException;

    /**
     * This method returns the portal document id of the object.
     *
     * @return the portal document id
     */
    int getPortalDocumentId()
    throws DataException;

    /**
     * This method notifies the item of its publish mark (a directory) on the
     * portal.
     * 
     * @param directoryMark the directory mark (location) of the Item
     */
    void publishedToDirectory(int directoryMark)
    throws DataException;

    /**
     * This method looks up the corresponding PortletConfig.
     *
     * @return the portlet config, or null if one has not yet been defined for
     * this object
     */
    PortletConfig getPortletConfig()
    throws DataException;
}
