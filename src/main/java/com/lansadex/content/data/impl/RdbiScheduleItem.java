package com.lansadex.content.data.impl;

import com.lansadex.content.ContentSystem;
import com.lansadex.content.data.Recurrence;
import com.lansadex.content.data.ScheduleItem;
import com.lansadex.content.data.Unique;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataInvalidScheduleItemException;
import com.lansadex.content.data.error.DataScheduleItemExpiredException;
import com.lansadex.content.rdbms.DbDirectoryContent;
import com.lansadex.content.rdbms.DbDirectoryItem;
import com.lansadex.content.rdbms.DbScheduleItem;
import com.lansadex.util.DeeplyCloneable;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Concrete implementation of ScheduleItem interface.
 * <p>
 * This class utilizes an instance of class DbScheduleItem to hold and persist
 * data. It uses an object of the the Rdbms layer to generate Ids, and to
 * access the schedule item in the database.
 * Implementation of many public methods is handled in the superclass, 
 * RdbiDirectoryObject.
 */

class RdbiScheduleItem extends RdbiDirectoryObject
    implements ScheduleItem, DeeplyCloneable
{
     
    private DbScheduleItem dbScheduleItem = null;
    
    public RdbiScheduleItem (OwningSite owner)
	throws DataException
    {
	// A new item gets a fresh id and sensible defaults: an empty description, no content ids, and
	// a begin time of now.
	this(owner, false, new DbScheduleItem(owner.generateUniqueIdValue()));
	setDescription(""); //initialize the description to the empty string
	setItemIds(new HashSet());
	setBeginDate(new Date());
    }

    RdbiScheduleItem (OwningSite owner, boolean ownerEditable,
		      DbScheduleItem dbObj)
	throws DataException
    {
	super(owner, ownerEditable);
	dbScheduleItem = dbObj;
	// A missing recurrence is replaced with an empty one, so getRecurrence() and isValid() never
	// see null for items built through this constructor.
	if(dbScheduleItem.recurrence == null) //if no recurrence set, build an
	                                      //empty recurrence object
	    dbScheduleItem.recurrence = new RdbiRecurrence();
    }

    public int compareTo(Object o)
    {
        String name1 = "";
        String name2 = "";
        try
        {
            name1 = getName();
        }
        catch(DataException e)
        {
            name1 = "";
            ContentSystem.err.println("DA: Exception  " + "\r\n\t" +
                                      e.toString());
        }
        try
        {
            name2 = ((RdbiScheduleItem)o).getName();
            // If both names load, the result is a direct name comparison. If the other item's name
            // fails, it falls through and compares this name with "". If this item's name fails,
            // it compares "" with the other name. A non-RdbiScheduleItem argument throws
            // ClassCastException.
            return getName().compareTo(((RdbiScheduleItem)o).getName());
        }
        catch(DataException e)
        {
            name2 = "";
            ContentSystem.err.println("DA: Exception  " + "\r\n\t" +
                                      e.toString());
        }
        return name1.compareTo(name2);
    }

    /**
     * Create a deep-copy clone of this schedule item and save it
     */
    public Object clone()
    {
	DbScheduleItem clonedDbObj = (DbScheduleItem)dbScheduleItem.clone();
	RdbiScheduleItem result = null;
	try
	{
            ContentSystem.debug.println("RdbiScheduleItem: cloning");
	    // ownerEditable is false here, unlike objects loaded through DirectoryClass.getObject.
	    result = new RdbiScheduleItem(getOwner(), false, clonedDbObj);
	    // The edit lock must be taken before any setter runs and before save(). On failure the
	    // lock is released through cancel(), and null is returned instead of the half-built clone.
	    result.edit(); //get an edit lock on the clone
        copyDirectoryObject(this, result);
	    // superclass code
	    result.setBeginDate(getBeginDate());
	    result.setDescription(getDescription());
	    result.setEndDate(getEndDate());
	    result.setLastOperationDate(getLastOperationDate());
	    result.setOperationType(getOperationType());
	    // The clone gets a fresh directory id and UUID so that save() inserts a separate row
	    // instead of colliding with the source item.
	    result.dbScheduleItem.directoryItem.directoryId =
		getOwner().generateUniqueIdValue();
            result.dbScheduleItem.directoryItem.uuid = 
                ContentSystem.generateUUID();
	    // We need to clone the recurrence object since its
	    // lifetime is the same as the schedule item
	    result.dbScheduleItem.recurrence = 
		((RdbiRecurrence)dbScheduleItem.recurrence).clone();
	    result.save();
            ContentSystem.debug.println("RdbiScheduleItem: saved clone");
	}
	catch(DataException e)
	{
	    ContentSystem.err.println("DA: Exception: Error during clone" +
                                      "\r\n\t" + e.toString());
	    try{if(result != null) result.cancel();}
	    catch(DataException e2){} //eat it
	    result = null;
	}
	return result;
    }

    public void copy(ScheduleItem copyFromObj) throws DataException
    {
	// The source must be an RdbiScheduleItem, or this throws ClassCastException. Only the
	// recurrence is deep-copied. The Date objects are shared with the source.
	RdbiScheduleItem rdbiCopyFromObj = (RdbiScheduleItem)copyFromObj;
	copyDirectoryObject(copyFromObj, this);
	enable(rdbiCopyFromObj.isEnabled());
	expire(rdbiCopyFromObj.isExpired());
	setBeginDate(rdbiCopyFromObj.getBeginDate());
	setDescription(rdbiCopyFromObj.getDescription());
	setEndDate(rdbiCopyFromObj.getEndDate());
	setLastOperationDate(rdbiCopyFromObj.getLastOperationDate());
	setOperationType(rdbiCopyFromObj.getOperationType());
	// We need to clone the recurrence object since its
	// lifetime is the same as the schedule item
	dbScheduleItem.recurrence = 
	    ((RdbiRecurrence)rdbiCopyFromObj.dbScheduleItem.recurrence).
	    clone();
    }
 
    // methods implementing table specific operations, in RdbiDirectoryObject
    public void dbInsert() throws DataException
    {       
	getRdbmsApi().getScheduleItems().insert(dbScheduleItem);
    }
    
    public void dbSelect() throws DataException
    {
	// The select replaces the whole DbScheduleItem, so any unsaved in-memory changes are
	// discarded.
	dbScheduleItem = (DbScheduleItem)getRdbmsApi().getScheduleItems().select(
	    dbScheduleItem.directoryItem.directoryId);
    }
    
    public void dbUpdate() throws DataException
    {
	getRdbmsApi().getScheduleItems().update(dbScheduleItem);        
    }

    public void dbDelete() throws DataException
    {
	getRdbmsApi().getScheduleItems().delete(dbScheduleItem.directoryItem.directoryId);
    }
    
    public void dbErase() throws DataException
    {
	super.dbErase();
    }
    
    public void checkSaveOk() throws DataException
    {
	super.checkSaveOk();
	// Saving is refused unless the recurrence exists and is valid and the operation type is 0 or
	// 1.
	if(!isValid())
	{
	    ContentSystem.err.println("DA: Attempting to save invalid ScheduleItem");
	    throw new DataInvalidScheduleItemException("DA: Attempting to save invalid ScheduleItem",null,null);
	}
    }
    
    public DbDirectoryContent getDbDirectoryContent() throws DataException
    {
	return dbScheduleItem;
    }

    public DbDirectoryItem getDbDirectoryItem()
    {
	return dbScheduleItem.directoryItem;
    }

    /**
     *Get the description of the schedule item.
     *@return the description
     */
    public String getDescription()
    {
	return dbScheduleItem.description;
    }

    /**
     *Set the description for the item
     *@param description the description
     */
    public void setDescription(String description)
    {
	dbScheduleItem.description = description;
    }

    /**
     * The database keeps plain Integers. Each call builds a new set of RdbiUniqueId wrappers, so
     * changes to the returned set do not affect this item.
     */
    public Set getItemIds()
    {
	//make copy of the set to prevent subsequent modification by client
	Set result = new HashSet(dbScheduleItem.contentIds.size());
	Iterator it = dbScheduleItem.contentIds.iterator();
	while(it.hasNext())
	{
	    Integer iUniqueId = (Integer)it.next();
	    result.add(new RdbiUniqueId(iUniqueId));//make a new RdbiUniqueId
	}
	return result;
    }

    /**
     * The given set replaces the stored ids entirely. Duplicates that share an id code collapse to
     * one entry, and a null set throws NullPointerException.
     */
    public void setItemIds(Set itemIds) throws DataException
    {
	Set newSet = new HashSet(itemIds.size());
	Iterator it = itemIds.iterator();
	while(it.hasNext())
	{
	    Unique.Id aUniqueId = (Unique.Id)it.next();
	    //get the integer value for the id
	    int idCode = aUniqueId.getIdCode();
	    //create a new Integer based on that int (db layer handles ints)
	    Integer iUniqueId = new Integer(idCode);
	    //add it to the destination set
	    newSet.add(iUniqueId);
	}
	dbScheduleItem.contentIds = newSet;
    }

    public Date getBeginDate()
    {
	return dbScheduleItem.begin;
    }

    public void setBeginDate(Date begin)
    {
	dbScheduleItem.begin = begin;
    }

    public Date getEndDate()
    {
	return dbScheduleItem.end;
    }

    public void setEndDate(Date end)
    {
	dbScheduleItem.end = end;
    }

    public Date getLastOperationDate()
    {
	return dbScheduleItem.last;
    }

    public void setLastOperationDate(Date last) throws DataException
    {
	// The last-operation date is written to the database immediately, outside save(). If that
	// write throws, the in-memory value is left unchanged.
	getRdbmsApi().getScheduleItems().updateScheduleItemLastPublishedDate(
	    dbScheduleItem.directoryItem.directoryId, last);
	dbScheduleItem.last = last;
    }
    
    public Date getNextOperationDate() throws DataException
    {
	Date now = new Date();
	SimpleDateFormat formatter = 
	    new SimpleDateFormat(ContentSystem.timeStampFormat);
	// An end date in the past always ends with DataScheduleItemExpiredException, even if flagging
	// the row as expired fails. That failure is only logged, so callers still see the expiry.
	if((dbScheduleItem.end != null) && now.after(dbScheduleItem.end))
	{
	    try
	    {
		getRdbmsApi().getScheduleItems().updateScheduleItemExpiredState(
		    dbScheduleItem.directoryItem.directoryId, true);
	    }
	    catch(DataException e)
	    {
		ContentSystem.err.println("DA: RdbiScheduleItem: unable to update expired state");
		e.printStackTrace(ContentSystem.err);
	    }
	    // The expired flag is written straight to the database. The in-memory expired field is
	    // left unchanged, so isExpired() can still return false afterward.
	    throw new DataScheduleItemExpiredException(
                                                  "RdbScheduleItem: getNextPublishDate: can't find next publish date, expired");
	}
	// An item with no recurrence patterns runs once, at its begin date. Its begin date must be
	// non-null when last is set, or getTime() throws.
	if(!((RdbiRecurrence)getRecurrence()).hasPatterns()) // run once
	{
	    // check if it didn't run already
	    if(dbScheduleItem.last != null)
	    {
		long begin = dbScheduleItem.begin.getTime();
		long last =  dbScheduleItem.last.getTime();
                
		// A run-once item counts as done when its last operation is at or after its begin date.
		// For example, begin 10:00 and last 10:00 means expired, while last 09:59 still returns
		// begin.
		if(begin <= last)
		{
		    // already ran, should be expired
		    ScheduleToolboxRep.TRACE("RdbiScheduleItem: getNextPublishDate() "+
				 "already published. Expired");
		    try
		    {
			getRdbmsApi().getScheduleItems().updateScheduleItemExpiredState(
			    dbScheduleItem.directoryItem.directoryId, true);
		    }
		    catch(DataException e)
		    {
			ContentSystem.err.println("DA: RdbiScheduleItem: unable to update expired state");
			e.printStackTrace(ContentSystem.err);
		    }
		    throw new DataScheduleItemExpiredException(
                                                  "RdbScheduleItem: getNextPublishDate: can't find next publish date, expired");
		}
	    }
	    return dbScheduleItem.begin;
	}
	Date base = null;
	if(dbScheduleItem.last != null)
	    base = dbScheduleItem.last;
	else
	    base = dbScheduleItem.begin;
	// The last-or-begin choice above is overwritten here, so recurring items compute the next
	// occurrence from the current time, or from the begin date while that is still in the future.
	base = now;
	if((dbScheduleItem.begin != null) && dbScheduleItem.begin.after(now))
	    base = dbScheduleItem.begin;
	Date nextRun = getRecurrence().getNextOccurence(base);

	return nextRun;
    }
 
    /**
     *Set whether the ScheduleItem is enabled.
     */
    public void enable(boolean enable)
    {
	dbScheduleItem.enabled = enable;
    }

    /**
     *Set whether the ScheduleItem is expired.
     */
    public void expire(boolean enable)
    {
	dbScheduleItem.expired = enable;
    }

    /**
     *Is the ScheduleItem Enabled?
     *@return true if the ScheduleItem is enabled
     */
    public boolean isEnabled()
    {
	return dbScheduleItem.enabled;
    }

    /**
     *Is the ScheduleItem Expired?
     *@return true if the ScheduleItem is expired.
     */
    public boolean isExpired()
    {
	return dbScheduleItem.expired;
    }

    public Recurrence getRecurrence()
    {
	return (Recurrence)dbScheduleItem.recurrence;
    }

    public boolean isValid()
    {
	boolean itemTest = dbScheduleItem != null;
	boolean recurrenceExists = false;
	boolean recurrenceValid = false;
	boolean operationValid = false;
	if(dbScheduleItem != null)
	{
	    recurrenceExists = (dbScheduleItem.recurrence != null);
	    if(dbScheduleItem.recurrence != null)
	    {
		recurrenceValid = ((Recurrence)dbScheduleItem.recurrence).isValid();
	    }
	    // Only operation types 0 and 1 are accepted.
	    operationValid = ((dbScheduleItem.operationType >= 0)
			      && (dbScheduleItem.operationType < 2));
	}
	//build a string for debug trace
	String dbg = "RdbiScheduleItem.isValid() " + "\r\n";
	dbg += itemTest ? "" : "dbScheduleItem is null " +
            "\r\n";
	dbg += recurrenceExists ? "" : "recurrence is null " +
            "\r\n";
	dbg += recurrenceValid ? "" : "recurrence is invalid " +
            "\r\n";
	dbg += operationValid ? "" : "operation type is invalid " +
            "\r\n";
	ScheduleToolboxRep.TRACE(dbg);
	return itemTest && recurrenceExists && recurrenceValid && operationValid;
    }

    public int getOperationType()
    {
	return dbScheduleItem.operationType;
    }

    public void setOperationType(int operation)
    {
	dbScheduleItem.operationType = operation;
    }

    public String getServerUUID()
    {
	return dbScheduleItem.serverUUID;
    }
    
    public boolean setServerUUID(String newServerUUID, String oldServerUUID)
    {
	try
	{
	    // A null result from the update means the server UUID was not swapped, because the stored
	    // value no longer matched oldServerUUID. Both that case and a DataException return false
	    // and leave the cached UUID untouched.
	    Object retValue = getRdbmsApi().getScheduleItems().updateServerUUID(dbScheduleItem.directoryItem.directoryId, newServerUUID, oldServerUUID);
	    if( retValue == null)
		return false;
	    dbScheduleItem.serverUUID = newServerUUID;
	    return true;
	}
	catch (DataException e)
	{
	    return false;
	}
    }
    
    public String toString()
    {
	ByteArrayOutputStream buf = new ByteArrayOutputStream();
	PrintStream p = new PrintStream(buf);
	dump(p);
	return buf.toString();
    }

    //dumps the contents of the item to a PrintStream
    void dump(PrintStream p)
    {
	p.println("-----------------------------");
	p.println("*   Schedule Item Contents   *");
	p.println("-----------------------------");
	String name = null;
	try
	{
            name = getName();
	}
	catch(DataException e)
	{
	    ContentSystem.err.println("DA: Exception getting name in RdbiScheduleItem during dump." + e.toString());
	    name = "Unknown";
	}
	p.println();
	p.println("  Name: " + name);
	p.println("  Description: " + getDescription());
	p.println("  -- ItemIds: ");
	Set ids = getItemIds();
	Iterator it = ids.iterator();
	while(it.hasNext())
	{
	    Unique.Id uid = (Unique.Id)it.next();
	    // Ids whose unique string cannot be produced are skipped silently in the dump.
	    try{p.println("    " + uid.uniqueString());}catch(DataException e){}
	}
	p.println(" Operation Type: " + getOperationType());
	String time = null;
	SimpleDateFormat formatter =
            new SimpleDateFormat(ContentSystem.timeStampFormat);
	if(getBeginDate() != null)
	    time = formatter.format(getBeginDate());
	else
	    time = "Not set";
	p.println("  Begin Date: " + time);
	if(getEndDate() != null)
	    time = formatter.format(getEndDate());
	else
	    time = "Not set";
	p.println("  End Date: " + time);
	if(getLastOperationDate() != null)
	    time = formatter.format(getLastOperationDate());
	else
	    time = "Not yet operated";
	p.println("  Last Operation Date: " + time);
	p.println("  Enabled: " + isEnabled());
	p.println("  Expired: " + isExpired());
	Recurrence recur = getRecurrence();
	if(recur == null)
	    p.println("  Recurrence: Not set");
	else
	{
	    p.println("-- Recurrence info --");
	    ((RdbiRecurrence)recur).dump(p);
	    p.println("---------------------");
	}
    }

    static Class scheduleItemClass;
    static Class classForName(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    public static class DirectoryClass extends RdbiDirectoryClass
    {
        public Class getInterface()
        {
            // The interface class is looked up lazily and cached in a static field. A missing
            // class surfaces as NoClassDefFoundError.
            return scheduleItemClass != null
                    ? scheduleItemClass
                    : (scheduleItemClass = classForName("com.lansadex.content.data.ScheduleItem"));
        }
        
        public RdbiDirectoryObject createObject(RdbiSiteRep rdbiSiteRep) throws DataException
        {
            return new RdbiScheduleItem(rdbiSiteRep);
        }
        
        public RdbiDirectoryObject getObject(RdbiSiteRep rdbiSiteRep, DbDirectoryContent dbObj) throws DataException
        {
            return new RdbiScheduleItem(rdbiSiteRep, true, (DbScheduleItem)dbObj);
        }
    }
}
