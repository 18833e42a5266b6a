/*
 * Holds one recorded event in a content item's version history: which item and version it
 * concerns, its position, type, description, date and acting user. The four-argument constructor
 * fills the identity fields from a directory item and an account user. validate() checks the id,
 * version, sequence and user ranges, and validate(DbObject) compares every field with an expected
 * event after the superclass checks.
 */
package com.lansadex.content.rdbms;

import java.util.Date;

public class DbVersionEvent
    extends DbObject
{
    public int contentId;
    public int contentVersion;
    /**
     * Neither constructor sets this, so it stays 0 unless assigned; 0 passes validate(), which
     * only rejects negatives.
     */
    public int sequenceNumber;
    public int type;
    public String description;
    public Date date;
    public int userId;
    

    public DbVersionEvent()
    {
    }
    

    public DbVersionEvent(int type,
        String description,
        DbDirectoryItem directoryItem,
        DbAccountUser user)
    {
        this.type = type;
        this.description = description;
        this.contentId = directoryItem.directoryId;
        this.contentVersion = directoryItem.version;
        // A null user is stored as -1 instead of being dereferenced; validate() then relies on
        // validOrNullId to accept that value.
        if (user == null)
        {
            this.userId = -1;
        }
        else
        {
            this.userId = user.directoryItem.directoryId;
        }
    }
    

    public void validate()
        throws IllegalArgumentException
    {
        // With the VALIDATE flag off, no check runs and an invalid event passes silently.
        if (!VALIDATE) { return; }
        // Only the id, version, sequence and user are checked here; type, description and date are
        // compared only in validate(DbObject).
        if (! validId(contentId))
        {
            throw new IllegalArgumentException("Invalid contentId: this=" +
                this);
        }
        // Version 1 is the lowest accepted; a version of 0 throws.
        if (contentVersion < 1)
        {
            throw new IllegalArgumentException("contentVersion < 1: this=" +
                this);
        }
        if (sequenceNumber < 0)
        {
            throw new IllegalArgumentException("sequenceNumber < 0: this=" +
                this);
        }
        if (! validOrNullId(userId))
        {
            throw new IllegalArgumentException("Invalid userId: this=" + this);
        }
    }
    

    public void validate(DbObject expectedObject)
        throws IllegalArgumentException
    {
        super.validate(expectedObject);
        // The cast throws ClassCastException if the expected object is not a DbVersionEvent.
        DbVersionEvent expected = (DbVersionEvent) expectedObject;
        if (contentId != expected.contentId)
        {
            throw new IllegalArgumentException(
                "contentId != expected.contentId: this=" + this +
                        ", expected=" + expected);
        }
        if (contentVersion != expected.contentVersion)
        {
            throw new IllegalArgumentException(
                "contentVersion != expected.contentVersion: this=" + this +
                        ", expected=" + expected);
        }
        
        if (sequenceNumber != expected.sequenceNumber)
        {
            throw new IllegalArgumentException(
                "sequenceNumber != expected.sequenceNumber: this=" + this +
                        ", expected=" + expected);
        }
        if (type != expected.type)
        {
            throw new IllegalArgumentException("type != expected.type: this=" +
                this + ", expected=" + expected);
        }
        if (userId != expected.userId)
        {
            throw new IllegalArgumentException("userId != expected.userId: " +
                "this=" + this + ", expected=" + expected);
        }
        if (! equal(description, expected.description))
        {
            throw new IllegalArgumentException(
                "description != expected.description: this=" + this +
                        ", expected=" + expected);
        }
        if (! equal(date, expected.date))
        {
            throw new IllegalArgumentException("date != expected.date: this=" +
                this + ", expected=" + expected);
        }
    }
}
