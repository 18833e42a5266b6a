/*
 * Edits the two schedule records that control when one publishable item is published (operation
 * type 0) and expired (type 1). The constructor finds or creates both records and puts each into
 * edit mode unless doNotEdit is set. It then copies their state into two ScheduleItemEdits
 * snapshots. Callers read and replace the snapshots through getters and setters that clone.
 * saveEdits validates both snapshots, writes the recurrence settings onto the records and saves
 * them, while cancelEdits rebuilds the snapshots from the records.
 */
package com.lansadex.content.app;

import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.ContentSystem;
import com.lansadex.content.data.Publishable;
import com.lansadex.content.data.Recurrence;
import com.lansadex.content.data.ScheduleItem;
import com.lansadex.content.data.ScheduleToolbox;
import com.lansadex.content.data.Unique;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataLockedException;
import com.lansadex.content.data.error.DataNotFoundException;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ScheduleItemEditor
	extends MultiEditor
{
	private List path;

	/**
	 * Instance initializers run after the super constructor returns but before the constructor
	 * body, so the toolbox is ready when the constructor calls getScheduleItem.
	 */
	private final ScheduleToolbox toolbox = getSite().getScheduleToolbox();
	/**
	 * Working snapshots owned by this editor; callers only ever receive or hand in clones of them.
	 */
	private ScheduleItemEdits pubEdits;
	private ScheduleItemEdits expEdits;
	private Publishable item;

	/**
	Creates an editor on the publish and expire <code>ScheduleItem</code>s
	of the given item.  A <tt>ScheduleItem</tt> that does not exist yet
	is constructed.
	*/
	public ScheduleItemEditor(Session session, Publishable pub, boolean doNotEdit)
		throws DataException
	{
		// Allocates one data slot per index constant, INDEX_PUBLISH (0) and INDEX_EXPIRE (1).
		super(session, 2);
		
		item = pub;

		// operation type 0 is publish, 1 is expire
		dataArray[INDEX_PUBLISH].data = getScheduleItem(item.getUniqueId(), 0);
		dataArray[INDEX_EXPIRE].data = getScheduleItem(item.getUniqueId(), 1);

		// With doNotEdit set, the records stay as loaded and no lock is requested, so the editor
		// can only show them.
		if (!doNotEdit)
		{
			if (!amEditing(INDEX_PUBLISH)) {
				editMode(INDEX_PUBLISH);
			}
			if (!amEditing(INDEX_EXPIRE)) {
				editMode(INDEX_EXPIRE);
			}
		}
		
		// Runs only after both data slots are filled, because building the snapshots reads the
		// records.
		initializeEdits();
	}
 
 	/**
 	 * Cancels any edit in progress on the slot before calling edit, so a second call restarts the
 	 * edit instead of nesting it. A lock held elsewhere is reported by returning false with reason
 	 * code 0 and the lock message; other DataExceptions propagate.
 	 */
 	public boolean editMode(int index)
	throws DataException
	{
		try
		{
			dataArray[index].data.cancel();
			dataArray[index].data.edit();
		
			return true;
		}
		catch (DataLockedException e)
		{
			// reason code 0: locked by someone else
			dataArray[index].reasonCode = 0;
			String reason = index == INDEX_PUBLISH? "ScheduleItemPublishInUse" : "ScheduleItemExpireInUse";
			dataArray[index].reasonMessage = e.getMessage();
			return false;
		}
	}
	
	/**
	 * Returns the first non-null record the toolbox holds for this item and operation type. If the
	 * collection is empty or holds only nulls, it builds a new record instead, named after its own
	 * unique id, with the given type and this item's id as its only target; nothing is saved here.
	 */
	private ScheduleItem getScheduleItem(Unique.Id id, int opType) 
	throws DataNotFoundException, DataException
	{
		Collection col = null;

		col = toolbox.getScheduleItemsByItemId(id, opType);
		ScheduleItem schItem = null;
		Iterator it = col.iterator();
		while (it.hasNext())
		{
			schItem = (ScheduleItem)it.next();
			if (schItem != null) 
			{
				break;
			}
		}
		if (schItem == null) 
		{
			
			schItem = toolbox.createScheduleItem();
			schItem.setName(schItem.getUniqueId().uniqueString());
			schItem.setOperationType(opType);
			HashSet set = new HashSet();
			set.add(id);
			schItem.setItemIds(set);
		}
		return schItem;
	}

	// Publish IO routines
 	public synchronized ScheduleItemEdits getPublishEdits()
 	{
		// Returns a shallow copy: the option and day are copied, but the time and date property
		// objects stay shared with the editor's snapshot.
		return (ScheduleItemEdits) pubEdits.clone();
 	}

	// Expire IO routines
 	public synchronized ScheduleItemEdits getExpireEdits()
 	{
		return (ScheduleItemEdits) expEdits.clone();
 	}

	public synchronized void updatePublishEdits(ScheduleItemEdits edits)
	{
		// Stores a clone so that reassigning fields on the caller's object later does not change
		// the editor's snapshot.
		pubEdits = (ScheduleItemEdits)edits.clone();
	}

	public synchronized void updateExpireEdits(ScheduleItemEdits edits)
	{
		expEdits = (ScheduleItemEdits)edits.clone();
	}

	/**
	 * Clears every existing pattern first, so the record ends up describing exactly one option.
	 * Only DAILY sets a daily interval, and initializeEdits checks that interval first to tell
	 * daily from weekly. For example, WEEKLY with day 3 at 9:30 adds day 3 with weekly interval 1,
	 * plus hour 9 and minute 30 in the daily hour and minute sets.
	 */
	private void updateRecurrence(ScheduleItem si, ScheduleItemEdits edits)
	throws DataException
	{
		// clean out old settings first
		si.getRecurrence().removeAll();
										
		switch (edits.recurOption)
		{
		case ScheduleItemEdits.RecurrenceOptions.DISABLED:
			// totally disabled.
			si.enable(false);
			break;
			
		case ScheduleItemEdits.RecurrenceOptions.ONCE:
		{
			// once option only has begin time, no recurrence pattern
			si.enable(true);
			Date beginDate = null;
			try
			{
				// Any failure to read the date becomes an unchecked exception; validateEdits
				// normally reports the same failure earlier as a ValueException.
				beginDate = edits.onceDate.getDate();
			}
			catch (Exception e)
			{
				throw new ContentRuntimeException(e.toString());
			}
			si.setBeginDate(beginDate);
		}
		break;

		case ScheduleItemEdits.RecurrenceOptions.DAILY:
		
			// daily has no begin time, only recurrence pattern
			si.enable(true);
			si.getRecurrence().getDaily().setInterval(1);
			si.getRecurrence().getDaily().getHourly().addHour(edits.dailyTime.getHourOfDay());
			si.getRecurrence().getDaily().getMinutes().addMinute(edits.dailyTime.getMinutes());
			break;
					
		case ScheduleItemEdits.RecurrenceOptions.WEEKLY:
			// weekly has no begin time, only recurrence pattern
			si.enable(true);
			si.getRecurrence().getWeekly().addDayOfTheWeek(edits.weeklyDow);
			si.getRecurrence().getWeekly().setInterval(1);
			si.getRecurrence().getDaily().getHourly().addHour(edits.weeklyTime.getHourOfDay());
			si.getRecurrence().getDaily().getMinutes().addMinute(edits.weeklyTime.getMinutes());
			break;
			
		// An unknown option throws only after the patterns have been removed, leaving the record
		// without recurrence.
		default:
			throw new UnsupportedOperationException(
				"ScheduleItemEditor.updateRecurrence: " +
				"recurOption = " + edits.recurOption);
		}
	}

	// update the properties of the ScheduleItem from the info in
	// edits, but don't save  
	public synchronized void updateScheduleItems()
	throws DataException, ValueException
	{
		// Both snapshots are validated before either record is touched, so an invalid expire
		// snapshot also leaves the publish record unchanged.
		validateEdits(pubEdits, true);
		validateEdits(expEdits, false);

		updateRecurrence((ScheduleItem)dataArray[INDEX_PUBLISH].data, pubEdits);
		updateRecurrence((ScheduleItem)dataArray[INDEX_EXPIRE].data, expEdits);
	} 

	public synchronized void cancelEdits()
	throws DataException
	{
		initializeEdits();
	}

	/**
	 * Checks only the fields that the chosen option reads. It returns normally when the snapshot
	 * is usable and otherwise throws a ValueException carrying a message key.
	 */
	public void validateEdits(ScheduleItemEdits edits, boolean isPublish)
	throws ValueException
	{
		// validate the edits 
		switch (edits.recurOption)
		{
		case ScheduleItemEdits.RecurrenceOptions.DISABLED:
			return; 			// disabled is valid
			
		case ScheduleItemEdits.RecurrenceOptions.ONCE:
			// try and get entered date.
			try
			{
				edits.onceDate.getDate();
			}
			catch (Exception e)
			{
				throw new ValueException("ScheduleItemEditor.validateEdits(): Exception: "  + e,
					isPublish? "SchedulePublishOnceDateValueException" : "ScheduleExpireOnceDateValueException", null);
			}
			break;

		case ScheduleItemEdits.RecurrenceOptions.DAILY:
			if (edits.dailyTime == null)
			{
				throw new ValueException("ScheduleItemEditor.validateEdits(): DailyTime not set",
					"SchedulePublishDailyTimeValueException", null);
			}
			break;

		case ScheduleItemEdits.RecurrenceOptions.WEEKLY:
			// A weekly snapshot needs a time and a day inside Recurrence.Day's range; the default
			// weeklyDow of -1 passes only if that range reaches -1.
			if (edits.weeklyTime == null || edits.weeklyDow < Recurrence.Day.getMin() ||
				edits.weeklyDow > Recurrence.Day.getMax())
			{
				throw new ValueException("ScheduleItemEditor.validateEdits(): WeeklyTime = " + edits.weeklyTime +
					", WeeklyDow = " + edits.weeklyDow, "SchedulePublishWeeklyDowTimeValueException", null);
			}
			break;

		default:
			throw new UnsupportedOperationException(
				"ScheduleItemEditor.updateScheduleItem: " +
				"edits.recurOption = " + edits.recurOption);
		} 
	}


	/**
	 * A DataException while updating or saving is logged, then both records are cancelled and the
	 * exception is rethrown. A ValueException from validation propagates without cancel, so the
	 * records stay in edit mode and the user can correct the snapshots.
	 */
	public synchronized void saveEdits()
	throws DataException, ValueException
	{
		try
		{
			updateScheduleItems();
			((ScheduleItem)dataArray[INDEX_PUBLISH].data).expire(false);
			((ScheduleItem)dataArray[INDEX_EXPIRE].data).expire(false);
			save();
		}
		catch (DataException e) 
		{
			ContentSystem.err.println("ScheduleItemEditor.saveEdits() DataException");
			e.printStackTrace(ContentSystem.err);
			cancel();
			throw e;
		}
	} 

	public ScheduleItem getPublishScheduleItem()
	{
		return (ScheduleItem)dataArray[INDEX_PUBLISH].data;
	}

	public ScheduleItem getExpireScheduleItem()
	{
		return (ScheduleItem)dataArray[INDEX_EXPIRE].data;
	}
	
	/**
	 * Slot indexes into dataArray; every accessor in this class goes through these two constants.
	 */
	public static final int INDEX_PUBLISH = 0;
	public static final int INDEX_EXPIRE = 1;
	
	/**
	 * Slot count; it equals the 2 that the constructor passes to super.
	 */
	public static final int INDEX_SIZE = 2;
	
	/**
	 * Replaces both snapshots with fresh ones read from the records, discarding any unsaved
	 * changes.
	 */
	public void initializeEdits()
		throws DataException
	{
		pubEdits = new ScheduleItemEdits();
		expEdits = new ScheduleItemEdits();

		initializeEdits(pubEdits, (ScheduleItem)dataArray[INDEX_PUBLISH].data);
		initializeEdits(expEdits, (ScheduleItem)dataArray[INDEX_EXPIRE].data);
	}
	
	/**
	 * Maps a record back to an option. A disabled record gives DISABLED, and an enabled record
	 * with no patterns gives ONCE with its begin date. With patterns, a positive daily interval
	 * gives DAILY, otherwise a non-empty weekday set gives WEEKLY, and anything else stays
	 * DISABLED. Each time is taken from the first element of the hour and minute sets, so an empty
	 * set makes next() throw NoSuchElementException.
	 */
	private void initializeEdits(ScheduleItemEdits edits, ScheduleItem si)
		throws DataException
	{
		// set up initial publish values
		edits.recurOption = ScheduleItemEdits.RecurrenceOptions.DISABLED;
		if (si.isEnabled())
		{
			if (si.getRecurrence().hasPatterns())
			{
				int dailyInterval = si.getRecurrence().getDaily().getInterval();
				Set set = si.getRecurrence().getWeekly().getDayOfWeekSet();

				if (dailyInterval > 0)
				{
					// daily
					edits.recurOption = ScheduleItemEdits.RecurrenceOptions.DAILY;
					Set hourSet = si.getRecurrence().getDaily().getHourly().getHoursSet();
					Set minSet = si.getRecurrence().getDaily().getMinutes().getMinutesSet();
					edits.dailyTime = new ContentItemEdits.DateProperty.TimePickerProperty(
						((Integer)hourSet.iterator().next()).intValue(),
						((Integer)minSet.iterator().next()).intValue());
					
				}
				else if (set.size() > 0)
				{
					// weekly
					edits.recurOption = ScheduleItemEdits.RecurrenceOptions.WEEKLY;
					Set hourSet = si.getRecurrence().getDaily().getHourly().getHoursSet();
					Set minSet = si.getRecurrence().getDaily().getMinutes().getMinutesSet();
					edits.weeklyTime = new ContentItemEdits.DateProperty.TimePickerProperty(
						((Integer)hourSet.iterator().next()).intValue(),
						((Integer)minSet.iterator().next()).intValue());
					// Keeps only the first day the set's iterator yields, because the snapshot
					// holds a single weekday.
					Iterator it = set.iterator();
					while (it.hasNext())
					{
						int i = ((Integer)it.next()).intValue();
						edits.weeklyDow = i;
						break;
					}

				}
			}
			else
			{
				// once
				edits.recurOption = ScheduleItemEdits.RecurrenceOptions.ONCE;
				// Wraps the begin date so ONCE can be edited through the same date property that
				// validateEdits and updateRecurrence read back.
				edits.onceDate = new ContentItemEdits.DateProperty(si.getBeginDate());
			}
		}
	}
	/**
	Returns the path to the object being edited.  This editor
	never sets it, so it is null.
	*/
	public synchronized List getPath()
	{
		return this.path;
	}

	/**
	Returns the name of the item whose schedule is being edited.
	*/
	public synchronized String getPublishableItemName()
	throws DataException 
	{
		return item.getName();
	}
	
}
