/*
 * Mutable snapshot of one schedule record's recurrence choice, passed between ScheduleItemEditor
 * and its callers. recurOption decides which other fields matter: onceDate for ONCE, dailyTime for
 * DAILY, and weeklyDow with weeklyTime for WEEKLY.
 */
package com.lansadex.content.app;

import com.lansadex.content.ContentRuntimeException;

public class ScheduleItemEdits implements Cloneable
{

	/**
	 * Integer codes 0 to 3 for recurOption; length is the number of codes.
	 */
	public static class RecurrenceOptions
	{
		public static final int DISABLED = 0;
		public static final int ONCE = 1;
		public static final int DAILY = 2;
		public static final int WEEKLY = 3;

		public static final int length = 4;
	}

	// impl. Cloneable
	public Object clone()
	{
		ScheduleItemEdits dest;

		try
		{
			dest = (ScheduleItemEdits) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new ContentRuntimeException(
				"com.lansadex.content.app.ScheduleItemEdits.clone(): " +
				"Unexpected CloneNotSupportedException");
		}

		// super.clone already copies every field, and these reassignments copy references, so both
		// copies share the time and date objects.
		dest.recurOption = recurOption;
		dest.weeklyDow = weeklyDow;

		dest.weeklyTime = weeklyTime;
		dest.onceDate = onceDate;
		dest.dailyTime = dailyTime;

		return dest;
	}
	
	public String toString()
	{
		String txt = "";
		txt += "recurOption: " + recurOption + "\r\n";
		txt += "onceDate: " + onceDate + "\r\n";
		txt += "dailyTime: " + dailyTime + "\r\n";
		txt += "weeklyDow: " + weeklyDow + "\r\n";
		txt += "weeklyTime: " + weeklyTime + "\r\n";
		return txt;
	}

	// instance variables

	public int recurOption = RecurrenceOptions.DISABLED;
	/**
	 * Set to -1 until a weekly record is loaded or a caller assigns a day.
	 */
	public int weeklyDow = -1;

	public ContentItemEdits.DateProperty.TimePickerProperty weeklyTime = null;
	public ContentItemEdits.DateProperty.TimePickerProperty dailyTime = null;
	public ContentItemEdits.DateProperty onceDate = null;

}
