/*
 * Holds version, check-in/check-out and publishing state for one content item, on top of the name,
 * UUID, path and folder that CSObject supplies. Every field is read and written only through its
 * own getter and setter. No value is derived from another, so the caller must fill in a consistent
 * set.
 */
package com.lansadex.content.service.api;

import java.io.Serializable;
import java.util.Date;

public class CSContentItemDetails extends CSObject implements Serializable {
    /**
     * The version comments and version number stay null until they are set.
     */
    private String _latestVersionComments;

    private String _latestVersionNumber;

    /**
     * All dates stay null until set. The setters keep the caller's Date reference, so changing
     * that Date object afterwards changes what these getters return.
     */
    private Date _latestCheckinDate;

    private Date _latestCheckoutDate;

    private Date _latestPublishDate;

    private Date _latestModifiedDate;

    /**
     * User ids start at 0 when their setter is never called.
     */
    private int _latestCheckinUserId;

    private int _latestCheckoutUserId;

    private int _latestPublishUserId;

    /**
     * Every flag starts false. isPublished and isCurrentlyPublished are separate fields, and so
     * are isExpired and isUnexpired. No setter changes its partner, so both flags of a pair can be
     * true at once, or false at once.
     */
    private boolean _isPublished = false;

    private boolean _isCurrentlyPublished = false;

    private boolean _isExpired = false;

    private boolean _isUnexpired = false;

    private boolean _isPublishable = false;

    private boolean _isCheckedOut = false;

    public void setLatestVersionComments(final String comments) {
        _latestVersionComments = comments;
    }

    public String getLatestVersionComments() {
        return _latestVersionComments;
    }

    public void setLatestVersionNumber(final String versionNumber) {
        _latestVersionNumber = versionNumber;
    }

    public String getLatestVersionNumber() {
        return _latestVersionNumber;
    }

    public Date getLatestCheckinDate() {
        return _latestCheckinDate;
    }

    public void setLatestCheckinDate(final Date checkinDate) {
        _latestCheckinDate = checkinDate;
    }

    public Date getLatestCheckoutDate() {
        return _latestCheckoutDate;
    }

    public void setLatestCheckoutDate(final Date checkoutDate) {
        _latestCheckoutDate = checkoutDate;
    }

    public Date getLatestPublishDate() {
        return _latestPublishDate;
    }

    public void setLatestPublishDate(final Date publishDate) {
        _latestPublishDate = publishDate;
    }

    public Date getLatestModifiedDate() {
        return _latestModifiedDate;
    }

    public void setLatestModifiedDate(final Date modifiedDate) {
        _latestModifiedDate = modifiedDate;
    }

    public int getLatestCheckinUserId() {
        return _latestCheckinUserId;
    }

    public void setLatestCheckinUserId(final int id) {
        _latestCheckinUserId = id;
    }

    public int getLatestCheckoutUserId() {
        return _latestCheckoutUserId;
    }

    public void setLatestCheckoutUserId(final int id) {
        _latestCheckoutUserId = id;
    }

    public int getLatestPublishUserId() {
        return _latestPublishUserId;
    }

    public void setLatestPublishUserId(final int id) {
        _latestPublishUserId = id;
    }

    public boolean isCheckedOut() {
        return _isCheckedOut;
    }

    public void setIsCheckedOut(final boolean checkout) {
        _isCheckedOut = checkout;
    }

    public boolean isPublished() {
        return _isPublished;
    }

    public void setIsPublished(final boolean published) {
        _isPublished = published;
    }

    public boolean isCurrentlyPublished() {
        return _isCurrentlyPublished;
    }

    public void setIsCurrentlyPublished(final boolean published) {
        _isCurrentlyPublished = published;
    }

    public boolean isExpired() {
        return _isExpired;
    }

    public void setIsExpired(final boolean expired) {
        _isExpired = expired;
    }

    public boolean isUnexpired() {
        return _isUnexpired;
    }

    public void setIsUnexpired(final boolean unexpired) {
        _isUnexpired = unexpired;
    }

    public boolean isPublishable() {
        return _isPublishable;
    }

    public void setIsPublishable(final boolean publishable) {
        _isPublishable = publishable;
    }

}
