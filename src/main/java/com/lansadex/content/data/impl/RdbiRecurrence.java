/*
 * Works out when a published item recurs, using four parts: yearly, monthly, weekly and daily,
 * where the daily part also owns the hourly, minute and second parts. Each part keeps an interval,
 * a set of selected values (mostly int bitmasks), or neither. Each part's isValid rejects an
 * interval and a selection held together. The outer isValid also requires at least one known
 * combination of parts and forbids listed pairs of combinations from holding together.
 * getNextOccurence asks each part in turn, from year down to minute, for its next value relative
 * to a base date, then passes the calendar to a weekly or daily adjuster picked by
 * getRecurrenceType. The parts are non-static inner classes, so the yearly and daily parts read
 * the outer object's other parts directly, and NOT_SET (-1) marks a part with nothing selected.
 */
package com.lansadex.content.data.impl;

import com.lansadex.content.ContentSystem;
import com.lansadex.content.data.Recurrence;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataRecurrenceInvalidException;
import com.lansadex.content.data.error.DataScheduleItemExpiredException;
import com.lansadex.util.DeeplyCloneable;

import java.util.BitSet;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * An implementation of a Item Recurrence schedular. Each item Instance
 * is allowed to have an associated Recurrence.
 *
 */

public class RdbiRecurrence
implements Recurrence
{
    

    /**
     * Yearly part: either a step in years or an explicit set of Integer years held in a HashSet,
     * never both if isValid is to pass.
     */
    public class RdbiYearly
    implements DeeplyCloneable, Recurrence.Yearly
    {
        /**
         * The new object is created from inside this instance, so it belongs to the same outer
         * recurrence as the original; RdbiRecurrence.clone copies its fields out for that reason.
         * The set is rebuilt element by element, so later adds or removes on either copy do not
         * affect the other.
         */
        public Object clone() ///<  Returns a reference to a new yearly object with  all the state of the original object
        {
            RdbiYearly newYear = new RdbiYearly();
            newYear.interval = interval;
            Iterator it = yearSet.iterator();
            while (it.hasNext())
                newYear.yearSet.add(new Integer(((Integer)it.next()).intValue()));
            
            return newYear;
        }
        
        /// sets the interval in years between occurances
        public void  setInterval(int interval)
        {
            this.interval = interval;
        };

        
        public int getInterval()
        {
            return interval;
        }
        
        public void addYear(int year)///< add year to set of years 
        {
            // Years are not clamped, and adding a year already present leaves the set unchanged.
            yearSet.add(new Integer(year));
        }
        
        public void removeYear(int year) ///< remove year from set of years 
        {
            // Removing a year that is not in the set does nothing.
            yearSet.remove(new Integer(year));                          
        }
        
        public void removeAllYears()
        {
            yearSet.clear();
        }
        
        /// check for a year from set of years
        public boolean hasYear(int year)
        {
            return yearSet.contains(new Integer(year));
        }
        
        /// Requirements: Either the interval is set or the yearSet has values but not both
        public boolean isValid()
        {
            // An interval alone, a year set alone, or neither all pass; only an interval together
            // with listed years fails, after two trace lines.
            if (interval > 0 && yearSet.size() > 0)
            {       
                ScheduleToolboxRep.TRACE("Yearly interval: " + interval + 
                                                                " Yearly bitmask: " + yearSet.size());
                ScheduleToolboxRep.TRACE("Invalid Recurrence: RdbiRecurrence.Years: "+
                                                                "Interval and collection conflict. Both cannot be set");
                return false;
            }
            return true;
        }

        /// tests equality between this Yearly instance and the yearly instance passed
        public boolean equals(Recurrence.Yearly yearly)
        {
            // The argument is cast to RdbiYearly, so passing any other Yearly implementation ends
            // in a ClassCastException.
            return (interval == ((RdbiYearly)yearly).interval && 
            yearSet.equals(((RdbiYearly)yearly).yearSet));
        }
        
        public void dump(java.io.PrintStream out)
        {
            String yearList;
            out.println("Years interval: " + getInterval());
            yearList = "";
            // Years are joined with ", " in the set's iteration order, which a HashSet does not
            // define, so the printed order can vary.
            Iterator it = yearSet.iterator();
            while ( it.hasNext())
            {
                yearList = yearList + ((Integer)it.next()).toString(); 
                if (it.hasNext())
                    yearList = yearList + ", ";
            };

            out.println("Years specified: " + yearList);
        }

        /**
         * Returns the current year if base falls in it, the first year from the begin year in
         * steps of the interval that is not before the current year, or the earliest listed year
         * not before the current year. It returns NOT_SET when nothing is set and
         * throws once no listed year remains.
         */
        int getYear(Date base) throws DataException
        {
            // An invalid yearly part throws before any date arithmetic is done.
            if (!isValid())
                throw new DataRecurrenceInvalidException();
            // The current year comes from the system clock, so the result depends on when the call
            // is made, not only on base.
            int retYear = (new GregorianCalendar()).get(Calendar.YEAR);
            
            GregorianCalendar begCal = new GregorianCalendar();
            begCal.setTime(base);
            int begYear = begCal.get(Calendar.YEAR);
            
            if (begYear == retYear)
            {
                //Validate the sub intervals; they throw if the schedule has expired
                weeks.getWeekOfTheYear(base);
                days.getDayOfTheYear(base);
                return retYear;
            }
            
            // Worked example with current year C: base year C-7 and interval 3 give C-4, then C-1,
            // then C+2, which is returned as the first step not before C.
            if (interval > 0)
            {
                // Counts from base's year in steps of the interval, up to the first year that is
                // not before the current year.
                int curYear = retYear;
                retYear = begYear + interval;
                while (retYear < curYear)
                    retYear += interval;
                return retYear;
            }
            if (yearSet.size() > 0)
            {
                // The earliest listed year that is not before the current year is returned.
                Iterator it = yearSet.iterator();
                // found separates "no match yet" from a real match, because retYear starts out
                // holding the current year rather than a candidate.
                boolean found = false;
                int y;
                int curYear = retYear;
                while (it.hasNext())
                {
                    y = ((Integer)it.next()).intValue();
                    // Worked example with current year C and set {C-1, C+4, C+2}: C-1 is skipped
                    // as past, C+4 is taken, then C+2 replaces it as smaller, so C+2 is returned.
                    if (y >= curYear && (!found || y < retYear))
                    {
                        retYear = y;
                        found = true;
                    }
                }
                if (!found)
                {
                    ScheduleToolboxRep.TRACE("RdbiYearly: getYear: no valid year found to publish in");
                    throw new DataScheduleItemExpiredException("RdbiYearly: getYear: no valid year found to publish in");
                }
                return retYear;
            }
            ScheduleToolboxRep.TRACE("RdbiYearly: getYear:no interval and no years set");
            // The caller sets the year only when the result is positive, so NOT_SET leaves base's
            // year in place.
            return NOT_SET;

        }
        
        boolean hasPatterns()
        {
            // The outer hasPatterns consults this, but the outer isValid does not count yearly
            // settings as a recurrence.
            return (interval > 0 || 
            yearSet.size() > 0);
        
        }
        

        /// Members
        private int interval = 0;
        /**
         * Holds Integer objects; membership tests box the int argument before looking it up.
         */
        private HashSet  yearSet  = new HashSet(); ///< implement a BitSet later
        
        static final long serialVersionUID = 5164079523455226346L;
    }

    /**
     * Monthly part: an interval plus three int bitmasks, with months at bit month value, days of
     * the month at bit day-1 and weeks of the month at bit week value. The month interval excludes
     * the month mask, and the day mask excludes the week mask.
     */
    public class RdbiMonthly
    implements  Recurrence.Monthly, DeeplyCloneable
    {
        
        public Object clone() ///< Returns a reference to a new Monthly object with all the state  of the original object.
        {
            RdbiMonthly newMonth = new RdbiMonthly();
            newMonth.interval = interval;
            // All state is in ints, so plain assignment makes the copy fully independent of the
            // original.
            newMonth.months = months;
            newMonth.dayOfMonth = dayOfMonth;
            newMonth.weekOfMonth = weekOfMonth;
            return newMonth;
        }
        
        /// sets the interval
        public void  setInterval(int interval)
        {
            this.interval = interval;
        };
        
        public int getInterval()
        {
            return interval;
        }
        
        /// add a month to months
        public void addMonth(int month)
        {   
            // The month is clamped to the Recurrence.Month range first, so an out-of-range value
            // sets the bit of the nearest end of that range.
            months |= (0x00001 << validateMonth(month));
        }
        
        public void removeMonth(int month)
        {
            
            // The presence test comes first because XOR toggles; without it, removing an absent
            // month would add it.
            if (hasMonth(month) )
                months ^= (0x00001 << validateMonth(month));
        }
        
        public void removeAllMonths()
        {
            months = 0;
        }
        
        public boolean hasMonth(int month)
        {
            return (months & (0x00001 << month)) != 0;
        }
        /// add a day to daysOfMonth
        public void addDayOfTheMonth(int day)
        {
            // Days are clamped to 1..31 and stored at bit day-1, so day 31 uses bit 30 and the
            // mask never reaches the sign bit, which keeps the "> 0" tests in isValid and
            // hasPatterns correct.
            dayOfMonth |= (0x00001 << (validateDay(day) - 1));
        }
        
        public void removeDayOfTheMonth(int day)
        {
            // As with months, the presence check stops XOR from setting a bit that was clear.
            if (hasDayOfTheMonth(day)  )
                dayOfMonth ^= (0x00001 << (validateDay(day) - 1 ));
        }
        
        public void removeAllDaysOfTheMonth()
        {
            dayOfMonth = 0;
        }
        
        public boolean hasDayOfTheMonth(int day)
        {
            return (dayOfMonth & (0x00001 << (day - 1))) != 0;
        }
        
        /// add a week of the month
        public void addWeekOfTheMonth(int week)
        {
            // The week is clamped to the Recurrence.Week range and stored at bit week value.
            weekOfMonth |= (0x00001 << validateWeek(week));
        }
        
        public void removeWeekOfTheMonth(int week)
        {
            if (hasWeekOfTheMonth(week)  )
                weekOfMonth ^= (0x00001 << validateWeek(week));
        }
        
        public void removeAllWeeksOfTheMonth()
        {
            weekOfMonth = 0;
        }
        
        public boolean hasWeekOfTheMonth(int week)
        {
            return (weekOfMonth & (0x00001 << week)) != 0;
        }

        /**
         * Clamps rather than rejects, so callers never see an error for a bad month.
         */
        private int validateMonth(int month)
        {
            int result = month;
            if (month > Recurrence.Month.getMax())
            {
                result = Recurrence.Month.getMax();
            }
            else if (month < Recurrence.Month.getMin())
            {
                result = Recurrence.Month.getMin();
            }
            return result;
        }

        
        /**
         * Clears the three masks but leaves the interval; the outer removeAll resets the interval
         * separately.
         */
        public void removeAll()
        {
            removeAllMonths();
            removeAllDaysOfTheMonth();
            removeAllWeeksOfTheMonth();
        }
        
        public boolean isValid()
        {
            // Two conflicts are checked: interval with selected months, and selected days of the
            // month with selected weeks of the month; any other mix passes.
            if (interval > 0 && months > 0)
            {       
                ScheduleToolboxRep.TRACE("Monthly interval: " + interval + 
                                                                " MOnthly bitmask: " + months);
                ScheduleToolboxRep.TRACE("Invalid Recurrence: RdbiRecurrence.Months: "+
                                                                "Interval and collection Conflict. Both cannot be set");
                return false;
            }
            if (dayOfMonth > 0 && weekOfMonth > 0)
            {       
                ScheduleToolboxRep.TRACE("Day Of Month bitmask: " + dayOfMonth + 
                                                                " Week of Month bitmask: " + weekOfMonth);
                ScheduleToolboxRep.TRACE("Invalid Recurrence: RdbiRecurrence.Months: "+
                                                                "Day of Month and Week of Month conflict. Both cannot be set");
                return false;
            }
            return true;
        }
        
        private int validateDay(int day)
        {
            int result = day;
            if (day > 31)
            {
                result = 31;
            }
            else if (day < 1)
            {
                result = 1;
            }
            return result;
        }

        /// test methods
        public boolean equals(Recurrence.Monthly months)
        {
            // Compares the interval and the raw bitmasks, so two objects match only if they hold
            // the same selections; the argument must be an RdbiMonthly or the cast fails.
            return (interval == ((RdbiMonthly)months).interval &&
                this.months == ((RdbiMonthly)months).months &&
                dayOfMonth == ((RdbiMonthly)months).dayOfMonth &&
                weekOfMonth == ((RdbiMonthly)months).weekOfMonth);
        }
        
        public void dump(java.io.PrintStream out)
        {
            out.println("Months interval: " + getInterval());
            String display = ""; 
            // Walks month values from getMin up to, but not including, getSize, printing the
            // localized name of each selected month.
            for (int i = Recurrence.Month.getMin(); i < Recurrence.Month.getSize(); i++)
            {
                if (hasMonth(i))
                    display = display + Recurrence.Month.getLocalizedString(i) + ", ";
            }
            out.println("Months specified: " + display);
            
            display = "";
            for (int i = Recurrence.Week.getMin() ; i < Recurrence.Week.getSize() ; i++)
            {
                if (hasWeekOfTheMonth(i))
                    display = display + Recurrence.Week.getLocalizedString(i) + ", ";
            }
            out.println("WeeksOfTheMonth specified: " + display);
            
            display = "";
            // Days of the month are numbered 1..31, so the loop stops before 32.
            for (int i = 1 ; i < 32 ; i++)
            {
                if (hasDayOfTheMonth(i))
                    display = display + i + ", ";
            }
            out.println("DaysOfTheMonth specified: " + display);			


        }
        
        /**
         * Calendar.MONTH is zero-based. When base's month equals the current month it is returned
         * at once, ignoring interval and selections.
         */
        int getMonth(Date begin) throws DataException
        {
            if (!isValid())
                throw new DataRecurrenceInvalidException();
            Calendar current = new GregorianCalendar();
            int retMonth = current.get(Calendar.MONTH);
            GregorianCalendar begCal = new GregorianCalendar();
            begCal.setTime(begin);
            int beginMonth = begCal.get(Calendar.MONTH);
            if (beginMonth == retMonth)
                return retMonth;
            
            // The sum is not wrapped into 0..11. A lenient GregorianCalendar reads an overflowing
            // month as one in a later year, so begin month 10 with interval 3 gives 13, which the
            // caller's calendar treats as month 1 of the following year.
            if (interval > 0)
            {
                retMonth = beginMonth + interval;
                return retMonth;
            }
            if (months > 0)
            {
                // Selected months are scanned from January to December. A month not before base's
                // month is returned only if the day-of-month and week-of-month parts still yield a
                // value for the current date. An expiry from either of them is swallowed, so the
                // next month is tried.
                for (int i = Recurrence.Month.JANUARY; i <= Recurrence.Month.DECEMBER; i++)
                {
                    if (hasMonth(i))
                    {
                        if (i >= beginMonth)
                        try
                        {
                            getDayOfTheMonth(current.getTime());
                            getWeekOfTheMonth(current.getTime());
                            retMonth = i;
                            return retMonth;
                        }
                        catch (DataScheduleItemExpiredException e)
                        {
                        }
                    }
                }
                // Reached when months are selected but none is at or after base's month with a
                // usable day and week.
                ScheduleToolboxRep.TRACE("RdbiMonthly: getMonth: no valid month found to publish in");
                throw new DataScheduleItemExpiredException("RdbiMonthly: getMonth: no valid month found to publish in");
            }
            ScheduleToolboxRep.TRACE("RdbiYearly: getMonth: no interval and no months set: returning -1");
            // NOT_SET tells getNextOccurence to keep the month already in its calendar.
            return NOT_SET;
            
        }
        
        /**
         * Validity is checked before the NOT_SET test, so an invalid part throws even when no day
         * is selected.
         */
        int getDayOfTheMonth(Date begin) throws DataException
        {
            if (!isValid())
                throw new DataRecurrenceInvalidException();
            //Start the loop at the beginning date of this recurrence
            Calendar cal = new GregorianCalendar();
            cal.setTime(begin);
            int day = cal.get(Calendar.DAY_OF_MONTH);
            if (dayOfMonth == 0)
                return NOT_SET;
            //Find the first one that hasn't occurred
            for (int i = 1; i <= 31; i++)
            {
                  if (hasDayOfTheMonth(i) && i >= day)
                        return i;   
            }
            throw new DataScheduleItemExpiredException("RdbiMonthly: getDayOfTheMonth: no valid month found to publish in");
        }
        
        
        /**
         * Same search as getDayOfTheMonth, but over weeks of the month as Calendar.WEEK_OF_MONTH
         * counts them for base.
         */
        int getWeekOfTheMonth(Date begin) throws DataException
        {
            if (!isValid())
                throw new DataRecurrenceInvalidException();
            //Start the loop at the beginning date of this recurrence
            Calendar cal = new GregorianCalendar();
            cal.setTime(begin);
            int week = cal.get(Calendar.WEEK_OF_MONTH);
            if (weekOfMonth == 0)
                return NOT_SET;
            //Find the first one that hasn't occurred
            
            for (int i = Recurrence.Week.FIRSTWEEK; i <= Recurrence.Week.LASTWEEK; i++)
            {
                  if (hasWeekOfTheMonth(i) && i >= week)
                        return i;  
            }
            throw new DataScheduleItemExpiredException("RdbiMonthly: getWeekOfTheMonth: no valid week found to publish in");
        }
        
        /**
         * Clamps to the Recurrence.Week range so addWeekOfTheMonth and removeWeekOfTheMonth always
         * shift by an in-range amount.
         */
        private int validateWeek(int week)
        {
            int result = week;
            if (week > Recurrence.Week.getMax())
            {
                result = Recurrence.Week.getMax();
            }
            else if (week < Recurrence.Week.getMin())
            {
                result = Recurrence.Week.getMin();
            }
            return result;
        }
        
        boolean hasPatterns()
        {
            // Any non-zero field counts as a pattern, including an interval on its own.
            return (interval > 0 ||
                        months > 0 ||
                        dayOfMonth > 0 ||
                        weekOfMonth > 0);
                
        }
        
        /// Members
        private int interval = 0;
        private int months = 0; ///< implement BitSet later
        private int dayOfMonth = 0; ///< implement BitSet later
        private int weekOfMonth = 0; ///< implement BitSet later
        
        static final long serialVersionUID = -7237006950136944225L;
    }
    
    /**
     * Weekly part. Weeks of the year 1..52 are split across two ints, as minutes are: 1..32 in weeks
     * at bit week-1, and 33..52 in hiWeeks at bit week-33; days of the week are a bitmask indexed
     * by Recurrence.Day value. The interval and the week-of-year mask are mutually exclusive.
     */
    public class RdbiWeekly
    implements Recurrence.Weekly, DeeplyCloneable
    {
        /**
         * All state is in ints, so the copy shares nothing with the original.
         */
        public Object clone() ///< Returns a reference to a new Weekly object with all the state  of the original object.
        {
            RdbiWeekly newWeek = new RdbiWeekly();
            newWeek.interval = interval;
            newWeek.weeks = weeks;
            newWeek.hiWeeks = hiWeeks;
            newWeek.dayOfWeek = dayOfWeek;
            return newWeek;
        }		
        
        /// sets the interval for weekly repetition
        public void  setInterval(int interval)
        {
            this.interval = interval;
        };
        
        public int getInterval()
        {
            return interval;
        }
        
        /**
         * Builds a fresh set of Integer day values, so callers may change it freely; the outer
         * getDayOfWeek walks it to pick the nearest selected weekday.
         */
        public Set getDayOfWeekSet()
        {
            HashSet set = new HashSet();
            for (int i = Recurrence.Day.SUNDAY; i<= Recurrence.Day.SATURDAY; i++)
            {
                if (hasDayOfTheWeek(i))
                {
                    set.add(new Integer(i));
                }
            }
            return set;
        }
        
        /// add a week of  year to weeks
        public void addWeekOfTheYear(int week)
        {
            // Week 32 sets the sign bit of weeks, so the masks are tested against 0.
            week = validateWeek(week);
            // Worked example: week 40 sets hiWeeks bit 7, while week 5 sets bit 4 of weeks.
            if (week > 32)
                hiWeeks |= (0x00001 << (week - 33));
            else
                weeks |= (0x00001 << (week - 1));
        }
        
        public void removeWeekOfTheYear(int week)
        {
            // Presence is tested first because XOR would otherwise add a week that was absent.
            if (hasWeekOfTheYear(week))
            {
                if (week > 32)
                    hiWeeks ^= (0x00001 << (week - 33));
                else
                    weeks ^= (0x00001 << (validateWeek(week) - 1 ));
            }
        }
        
        public void removeAllWeeksOfTheYear()
        {
            weeks = 0; hiWeeks = 0;
        }
        
        /**
         * The same split as addWeekOfTheYear decides which int to test.
         */
        public boolean hasWeekOfTheYear(int week)
        {
            if (week > 32)
                return (hiWeeks & (0x00001 << (week - 33))) != 0;
            return (weeks & (0x00001 << (week - 1))) != 0;
        }
        
        /// add a day to week
        public void addDayOfTheWeek(int day)
        {
            // The day is clamped to the Recurrence.Day range and stored at bit day value.
            dayOfWeek |= (0x00001 << validateDay(day));
        }
        
        public void removeDayOfTheWeek(int day)
        {
            // Checks presence before toggling, like the other remove methods.
            if (hasDayOfTheWeek(day))
                dayOfWeek ^= (0x00001 << (validateDay(day) ));
        }
        
        public void removeAllDaysOfTheWeek()
        {
            dayOfWeek = 0;
        }
        
        public boolean hasDayOfTheWeek(int day)
        {
            return (dayOfWeek & (0x00001 << day)) != 0;
        }
        
        /// Requirements: Interval is either set and weeks is not or
        //					   Interval is not set and weeks is set
        //					   Both cannot be set
        public boolean isValid()
        {
            // Only the interval and the week-of-year masks conflict; selected days of the week may
            // sit alongside either of them.
            if (interval > 0 && (weeks != 0 || hiWeeks != 0))
            {  
                ContentSystem.err.println("Weeks interval: " + interval + 
                    " Weeks bitmask: " + weeks);
                ContentSystem.err.println("Invalid Recurrence: RdbiRecurrence.Weekly: "+
                        "Interval and collection conflict. Both cannot be set");
                return false;
            }
            return true;
        }
        
        public void removeAll()
        {
            // The interval is cleared here as well, so the weekly part is fully empty afterwards.
            interval = 0;
            removeAllWeeksOfTheYear();
            removeAllDaysOfTheWeek();
            
        }
        
        public boolean equals(Recurrence.Weekly weeks)
        {
            // Compares both week masks and the day mask; the argument must be an RdbiWeekly or the
            // cast fails.
            return (interval == ((RdbiWeekly)weeks).interval &&
            this.weeks == ((RdbiWeekly)weeks).weeks &&
            hiWeeks == ((RdbiWeekly)weeks).hiWeeks &&
                dayOfWeek == ((RdbiWeekly)weeks).dayOfWeek);
        }
        
        /**
         * Called by RdbiYearly.getYear purely for its exception, to check that some selected week
         * is still ahead of base.
         */
        int getWeekOfTheYear(Date base) throws DataException
        {
            if (!isValid())
                throw new DataRecurrenceInvalidException();
            if (weeks == 0 && hiWeeks == 0)
                return NOT_SET;
            //Start the loop at the beginning date of this recurrence
            Calendar baseCal = new GregorianCalendar();
            baseCal.setTime(base);
            int weekOfYear = baseCal.get(Calendar.WEEK_OF_YEAR);
            
            //Find the first one that hasn't occurred
            for (int i = 1; i <= 52; i++)
            {
                  if (hasWeekOfTheYear(i) && i >= weekOfYear)
                        return i;
                        
            }
            throw new DataScheduleItemExpiredException("RdbiWeekly: getWeekOfTheYear: didn't find a valid week of year, expired");
            
        }
        
        /**
         * Calendar.DAY_OF_WEEK numbers Sunday as 1, and the loop compares a Day value i as
         * Calendar day i+1.
         */
        int getDayOfTheWeek(Date base) throws DataException
        {
            if (!isValid())
                throw new DataRecurrenceInvalidException();

            if (dayOfWeek == 0)
                return NOT_SET;
            
            Calendar baseCal = new GregorianCalendar();
            baseCal.setTime(base);
            int dow = baseCal.get(Calendar.DAY_OF_WEEK);

            //Find a day within this week
            for (int i = Recurrence.Day.SUNDAY; i <= Recurrence.Day.SATURDAY; i++)
            {
                if (hasDayOfTheWeek(i ) && (i + 1) >= dow)
                {
                    int dom = baseCal.get(Calendar.DAY_OF_MONTH);
                    baseCal.set(Calendar.DAY_OF_WEEK, i + 1);
                    return (dom + (i + 1- dow)); 
                }
            }
            //Find the first one in next week
            for (int i = Recurrence.Day.SUNDAY; i <= Recurrence.Day.SATURDAY; i++)
            {
                if (hasDayOfTheWeek(i) && i < dow)
                {
                    baseCal.set(Calendar.DAY_OF_WEEK, i + 1);
                    int dom = baseCal.get(Calendar.DAY_OF_MONTH);
                    baseCal.set(Calendar.DAY_OF_WEEK, dom + 6);
                    dom = baseCal.get(Calendar.DAY_OF_MONTH);
                    return dom;
                }
            }
            throw new DataScheduleItemExpiredException("RdbiWeekly: getDayOfTheWeek: didn't find a valid day of the week of year, expired");
        }
        
        /**
         * Clamps to the Recurrence.Day range so bit shifts stay in the expected range.
         */
        private int validateDay(int day)
        {
            int result = day;
            if (day > Recurrence.Day.getMax())
            {
                result = Recurrence.Day.getMax();
            }
            else if (day < Recurrence.Day.getMin())
            {
                result = Recurrence.Day.getMin();
            }
            return result;
        }
        
        /**
         * Weeks of the year are limited to 1..52; a week 53 is stored as week 52.
         */
        private int validateWeek(int week)
        {
            int result = week;
            if (week > 52)
            {
                result = 52;
            }
            else if (week < 1)
            {
                result = 1;
            }
            return result;
        }
        public void dump(java.io.PrintStream out)
        {
            // Prints the interval, the selected days of the week and their bit pattern, then the
            // selected weeks of the year.
            out.println("Weeks interval: " + getInterval());
            String display = ""; 
            
            for (int i = Recurrence.Day.getMin(); i <= Recurrence.Day.getMax(); i++)
            {
                if (hasDayOfTheWeek(i))
                    display = display + Recurrence.Day.getLocalizedString(i) + ", ";
            }
            out.println("Days of the Week specified: " + display);
            // Puts the raw day mask next to the localized names so the stored bits can be checked
            // directly.
            out.println(this.bitPattern());
            display = "";
            for (int i = 1 ; i < 53 ; i++)
            {
                if (hasWeekOfTheYear(i))
                    display = display + Recurrence.Day.getLocalizedString(i) + ", ";
            }
            out.println("WeeksOfTheMonth specified: " + display);
        }
        
        boolean hasPatterns()
        {
            // The day-of-week mask counts as a pattern, so days alone make the weekly part active
            // for getRecurrenceType.
            return (interval > 0 ||
                weeks != 0 || hiWeeks != 0 ||
                dayOfWeek > 0);
        }


        /**
         * One character per day from SATURDAY down to SUNDAY, so the rightmost character is
         * SUNDAY; with only SUNDAY selected the string ends in a single "1".
         */
        String bitPattern()
        {
            String display = ""; 
            for (int i = Recurrence.Day.SATURDAY; i >= Recurrence.Day.SUNDAY; i--)
            {
                if (hasDayOfTheWeek(i))
                    display = display + "1";
                else
                    display = display + "0"; 
            }
            return display;
        }
        
        /// Members
        private int interval = 0; ///< number of weeks to wait between publishing
        
        /**
         * Weeks 1..32 at bit week-1.
         */
        private int weeks = 0; ///< implement BitSet later
        private int hiWeeks = 0; ///< weeks 33..52; 0 in schedules stored before it was kept
        
        /**
         * Bitmask of selected days of the week, indexed by Recurrence.Day value.
         */
        private int dayOfWeek = 0;
        
        static final long serialVersionUID = 2662390367051320794L;
    }
    
    /**
     * Daily part. It owns the hour, minute and second sub-parts, and the outer class reaches them
     * only through this object. Days of the year 1..32 are kept in an int bitmask at bit day-1, and
     * days 33..366 in a BitSet at bit day.
     */
    public class RdbiDaily
    implements Recurrence.Daily, DeeplyCloneable
    {
        /**
         * The BitSet and the three sub-parts are cloned too, so the copy shares no mutable state
         * with the original.
         */
        public Object clone() ///< Returns a reference to a new Days object with all the state  of the original object
        {
            RdbiDaily newDay = new RdbiDaily();
            newDay.interval = interval;
            newDay.dayOfYear = dayOfYear;
            newDay.hiDays = (BitSet)hiDays.clone();
            newDay.hours = (RdbiHourly)hours.clone();
            newDay.minutes = (RdbiMinutes)minutes.clone();
            newDay.seconds = (RdbiSeconds)seconds.clone();
            return newDay;
        }	
        
        /// sets the interval for daily repetition
        public void  setInterval(int interval)
        {
            this.interval = interval;
        };
        
        public int getInterval()
        {
            return interval;
        }
        
        /// Supply the interface for the subintervals
        public Hourly getHourly()
        {
            return hours;
        }
        
        public Minutes getMinutes()
        {
            return minutes;
        }
        
        public Seconds getSeconds()
        {
            return seconds;
        }
        
        /// add a day to year
        public void addDayOfTheYear(int day)
        {
            // Day 32 sets the sign bit of dayOfYear, so the mask is tested against 0.
            day = validateDay(day);
            // Worked example: day 200 sets hiDays bit 200, while day 5 sets dayOfYear bit 4.
            // hiDays is indexed by the day itself, so bits 0..32 of it stay unused.
            if (day > 32)
                hiDays.set(day);
            else
                dayOfYear |= (0x00001 << (day - 1));
        }
        
        public void removeDayOfTheYear(int day)
        {
            if (hasDayOfTheYear(day))
            {
                // The presence check means removing an unselected day changes nothing.
                if (day > 32)
                    hiDays.clear(day);
                else
                    dayOfYear ^= (0x00001 << (validateDay(day) -1));
            }
            
        }
        
        public void removeAllDaysOfTheYear()
        {
            dayOfYear = 0; hiDays.clear();
        }
        
        public boolean hasDayOfTheYear(int day)
        {
            // The same split as addDayOfTheYear decides which store is read.
            if (day > 32)
                return hiDays.get(day);
            return (dayOfYear & (0x00001 << (day - 1))) != 0;
        }
        
        public boolean isValid()
        {
            boolean error = false;
            // A daily interval conflicts with any selected day in either store; the sub-parts are
            // checked by the outer isValid instead.
            if (interval > 0 && (dayOfYear != 0 || !hiDays.isEmpty()))
            {  
                ContentSystem.err.println("Daily interval: " + interval + 
                    " Daily bitmask: " + dayOfYear);
                ContentSystem.err.println("Invalid Recurrence: RdbiRecurrence.Days: "+
                    "Interval and collection conflict. Both cannot be set");
                error = true;
            }
            return !error;
        }
        
        public boolean equals(Recurrence.Daily days)
        {
            // Sub-parts are compared through their own equals, so hour, minute and second
            // selections must match too.
            return(interval == ((RdbiDaily)days).interval &&
                dayOfYear == ((RdbiDaily)days).dayOfYear &&
                hiDays.equals(((RdbiDaily)days).hiDays) &&
                hours.equals(((RdbiDaily)days).hours) &&
                minutes.equals(((RdbiDaily)days).minutes) &&
                seconds.equals(((RdbiDaily)days).seconds));
        }
        
        /// essentially clear all the state of this object
        public void removeAll()
        {
            // Unlike the monthly removeAll, this also clears the interval, and it empties every
            // sub-part.
            interval = 0;
            removeAllDaysOfTheYear();
            hours.removeAll();
            minutes.removeAll();
            seconds.removeAll();
        }
        
        public void dump(java.io.PrintStream out)
        {
            out.println("Days interval: " + getInterval());
            String display = ""; 
            // Days of the year run 1..366 to allow for leap years.
            for (int i = 1 ; i < 367 ; i++)
            {
                if (hasDayOfTheYear(i))
                    display = display + i + ", ";
            }
            out.println("Days of the Year specified: " + display);			
            hours.dump(out);
            minutes.dump(out);
            seconds.dump(out);
        }
        /**
         * Clamps to 1..366, so day 400 is stored as day 366.
         */
        private int validateDay(int day)
        {
            int result = day;
            if (day > 366)
            {
                result = 366;
            }
            else if (day < 1)
            {
                result = 1;
            }
            return result;
        }
        
        boolean hasPatterns()
        {
            // Either store or an interval counts as a pattern.
            return (interval > 0 ||
                        dayOfYear != 0 || !hiDays.isEmpty());
                 
        }
                /**
                 * The first selected day not before base's day of year.
                 */
                int getDayOfTheYear(Date base) throws DataException
        {
            if (!isValid())
                throw new DataRecurrenceInvalidException();
            // Validity is checked before this, so an invalid part throws even with no days
            // selected.
            if (dayOfYear == 0 && hiDays.isEmpty())
                return NOT_SET;
            //Start the loop at the beginning date of this recurrence
            Calendar current = new GregorianCalendar();
            Calendar baseCal = new GregorianCalendar();
            baseCal.setTime(base);
            int baseDay = baseCal.get(Calendar.DAY_OF_YEAR);
            current.get(Calendar.DAY_OF_YEAR);
            //Find the first one that hasn't occurred
            for (int i = 1; i <= 366; i++)
            {
                  if (hasDayOfTheYear(i) && i >= baseDay)
                        return i;
                        
            }
            throw new DataScheduleItemExpiredException("RdbiDaily: getDayOfTheYear: didn't find a valid day of the year, expired");
            
        }
        
        /**
         * Looks for the next day from three sources in turn: days of the year here, then the
         * monthly day of the month, then the weekly day of the week. It reads the outer object's
         * months and weeks directly.
         */
        int getDay(Date base) throws DataException
        {
            if (!isValid())
                throw new DataRecurrenceInvalidException();
            // The nested tests return NOT_SET only when this part, the monthly day mask and the
            // weekly day mask are all empty. A daily interval with no selected days passes this
            // test, and if the other two parts also give nothing it ends in the expiry exception
            // below.
            if (interval == 0 && dayOfYear == 0 && hiDays.isEmpty())
                if (months.dayOfMonth == 0)
                    if (weeks.dayOfWeek == 0)
                        return NOT_SET;
            if (dayOfYear != 0 || !hiDays.isEmpty())
                return getDayOfTheYear(base);
            // Each lookup runs again to produce its return value. An expiry thrown by the monthly
            // part stops the search before the weekly part is tried.
            if (months.getDayOfTheMonth(base) != NOT_SET)
                return months.getDayOfTheMonth(base);
            if (weeks.getDayOfTheWeek(base) != NOT_SET)
                return weeks.getDayOfTheWeek(base);
            
            throw new DataScheduleItemExpiredException("RdbiDaily: getDay: didn't find a valid day, expired");
        }

        /// members
        private int interval = 0;
        /**
         * The sub-parts are created here and replaced only by clone, so getHourly and the other
         * getters always return this object's own instances.
         */
        private RdbiHourly hours = new RdbiHourly();
        private RdbiMinutes minutes = new RdbiMinutes();
        private RdbiSeconds seconds = new RdbiSeconds();
        /**
         * Days 1..32 at bit day-1.
         */
        private int dayOfYear = 0;
        private BitSet hiDays = new BitSet(); ///< days 33..366
        
        /**
         * A schedule stored before days above 32 were kept has no hiDays.
         */
        private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException
        {
            in.defaultReadObject();
            // Without this, hasDayOfTheYear, isValid and clone would all dereference a null
            // BitSet.
            if (hiDays == null)
                hiDays = new BitSet();
        }
        
        
        static final long serialVersionUID = 6203588800099127758L;
    }
    
    /**
     * Hourly part: an interval or an int bitmask of hours 0..23 at bit hour.
     */
    public class RdbiHourly
    implements Recurrence.Hourly, DeeplyCloneable
    {
        public Object clone() ///< returns a reference to a new Hourly object with all the state of the original object
        {
            // Both fields are ints, so the copy is independent.
            RdbiHourly newHour = new RdbiHourly();
            newHour.interval = interval;
            newHour.hours = hours;
            return newHour;
            
        }	
        
        public void  setInterval(int interval)
        {
            this.interval = interval;
        };
        
        public int getInterval()
        {
            return interval;
        }
        
        public void addHour(int hour)
        {
            // The hour is clamped to 0..23, so 30 sets bit 23.
            hours |= (0x00001 << validateHour(hour));
        }
        
        public void removeHour(int hour)
        {
            // The presence check keeps XOR from adding an hour that was absent.
            if (hasHour(hour))
                hours ^= (0x00001 << validateHour(hour));
        }
        
        public void removeAllHours()
        {
            hours = 0;
        }
        
        /**
         * Returns a fresh set of Integer hours in 0..23 for callers to read or change.
         */
        public Set getHoursSet()
        {
            HashSet set = new HashSet();
            
            for (int i = 0 ; i < 24 ; i++)
            {
                if (hasHour(i))
                {
                    set.add(new Integer(i));
                }
            }
            return set;
        }
        
        public boolean hasHour(int hour)
        {
            return (hours & (0x00001 << hour)) != 0;
        }
        
        public void removeAll()
        {
            // Clears the interval as well as the mask.
            interval = 0;
            removeAllHours();
        }
        
        public boolean isValid()
        {
            // Bits 0..23 never reach the sign bit, so "> 0" catches any selection.
            if (interval > 0 && hours > 0)
            {  
                ContentSystem.err.println("Hours interval: " + interval + 
                    " HOurs bitmask: " + hours);
                ContentSystem.err.println("Invalid Recurrence: RdbiRecurrence.Hourly: "+
                    "Interval and collection conflict. Both cannot be set");
                return false;
            }

            return true;
        }
        
        public boolean equals(Recurrence.Hourly hours)
        {
            // The argument must be an RdbiHourly or the cast fails.
            return (interval == ((RdbiHourly)hours).interval &&
            this.hours == ((RdbiHourly)hours).hours);
        }			

        private int validateHour(int hour)
        {
            int result = hour;
            if (hour > 23)
            {
                result = 23;
            }
            else if (hour < 0)
            {
                result = 0;
            }
            return result;
        }
        
        public void dump(java.io.PrintStream out)
        {
            out.println("Hours interval: " + getInterval());
            String display = ""; 
            
            for (int i = 0 ; i < 24 ; i++)
            {
                if (hasHour(i))
                    display = display + i + ", ";
            }
            out.println("Hours specified: " + display);
        }

        boolean hasPatterns()
        {
            // An interval alone counts as a pattern here, although getHour ignores the interval.
            return (interval > 0 ||
                        hours > 0);
        }

        /**
         * The first selected hour at or after base's hour, otherwise it wraps to the earliest
         * selected hour. With no hours set, including an interval alone, it returns NOT_SET.
         */
        int getHour(Date base) throws DataException
        {
            // The interval plays no part here; only selected hours produce a value.
            if (hours == 0)
                return NOT_SET;
            Calendar cal = new GregorianCalendar();
            cal.setTime(base);
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            
            // Worked example: hours {6, 18} with base at 20:00 find nothing in this loop, so the
            // next loop wraps to 6. The day is not advanced here; getNextDaily moves forward when
            // the result is already past.
            for (int i = 0 ; i < 24 ; i++)
            {
                if (hasHour(i) && i >= hour)
                    return i;
            }
            for (int i = 0 ; i < 24 ; i++)
            {
                if (hasHour(i))
                    return i;
            }
            throw new DataScheduleItemExpiredException("RdbiHourly: getHour: didn't find a valid hour, expired");
            
        }
        /// Members
        private int interval = 0;
        private int hours = 0; ///< implement BitSet later
        
        static final long serialVersionUID = 7130496472801338933L;
    }
    
    /**
     * Minute part: an interval, or minutes 0..31 in loMinutes at bit min and 32..59 in hiMinutes
     * at bit min-32.
     */
    public class RdbiMinutes
    implements Recurrence.Minutes, DeeplyCloneable
    {
        public Object clone()  ///< Returns a reference to a new Minutes object which includes all the state
        {
            // Three ints are copied, so the copy is independent.
            RdbiMinutes newMinutes = new RdbiMinutes();
            newMinutes.interval = interval;
            newMinutes.loMinutes = loMinutes;
            newMinutes.hiMinutes = hiMinutes;
            return newMinutes;
        }
        
        public void setInterval(int interval)
        {
            this.interval = interval;
        }
        
        public int getInterval()
        {
            return interval;
        }
        
        public void addMinute(int min)
        {
            // Worked example: minute 45 sets hiMinutes bit 13; minute 75 is clamped to 59 first
            // and sets hiMinutes bit 27.
            min = validateMinute(min);
            if (min > 31)
            {
                int tmp = min - 32;
                hiMinutes |= (0x00001 << tmp);
            }
            else
            {

                loMinutes |= (0x00001 << min);
            }
        }
        
        /**
         * Removing an absent minute leaves it absent. Values outside 0..59 are clamped first, so
         * 95 removes minute 59, which is hiMinutes bit 27.
         */
        public void removeMinute(int min)
        {
            min = validateMinute(min);
            if (!hasMinute(min))
                return;
            if (min > 31)
            {
                int tmp = min - 32 ;
                // tmp is already in 0..27 here, so the clamp leaves it unchanged.
                hiMinutes ^= (0x00001 << validateMinute(tmp));
            }
            else
            {
                loMinutes ^= (0x00001 << validateMinute(min));
            }
        }
        
        public void removeAllMinutes()
        {
            loMinutes = 0; hiMinutes = 0;
        }
        
        /**
         * Returns a fresh set of Integer minutes found by testing each of 0..59.
         */
        public Set getMinutesSet()
        {
            HashSet set = new HashSet();
            
            for (int i = 0 ; i < 60 ; i++)
            {
                if (hasMinute(i))
                {
                    set.add(new Integer(i));
                }
            }
            return set;
        }
        
        /**
         * No clamping here; callers within this class pass 0..59, and removeMinute clamps before
         * calling.
         */
        public boolean hasMinute(int min)
        {
            boolean found = false;
            if (min > 31)
            {
                int test = min - 32;
                found = (hiMinutes & (0x00001 << test)) != 0;
            }   
            else
            {
                found = (loMinutes & (0x00001 << min)) != 0;
            }
            return found;
        }
        
        public void removeAll()
        {
            // Clears the interval together with both masks.
            interval = 0;
            removeAllMinutes();
        }
        
        public boolean isValid()
        {
            if (interval > 0 && (loMinutes > 0 || hiMinutes > 0))
            {
                ContentSystem.err.println("Minutes interval: " + interval + 
                    " Mnutes bitmask: " + hiMinutes + " " + loMinutes);
                ContentSystem.err.println("Invalid Recurrence: RdbiRecurrence.Minutes: "+
                    "Interval and collection conflict. Both cannot be set");
                return false;
            }
            
            return true;	
        }					
        
        public boolean equals(Recurrence.Minutes minutes)
        {
            // Compares the interval and both halves; the argument must be an RdbiMinutes or the
            // cast fails.
            return(interval == ((RdbiMinutes)minutes).interval &&
                loMinutes == ((RdbiMinutes)minutes).loMinutes &&
                hiMinutes == ((RdbiMinutes)minutes).hiMinutes);
        }				
        
        /**
         * hasPatterns counts an interval, so an interval with no selected minutes passes this
         * test; both loops then find nothing and the method throws the expiry exception.
         */
        int getMinute(Date base) throws DataException
        {
            if (!hasPatterns())
                return NOT_SET;
            Calendar cal = new GregorianCalendar();
            cal.setTime(base);
            int minute = cal.get(Calendar.MINUTE);
            
            // Worked example: minutes {15, 45} with base at minute 50 find nothing here, so the
            // second loop wraps to 15 without moving the hour.
            for (int i = 0 ; i < 60 ; i++)
            {
                if (hasMinute(i) && i >= minute)
                    return i;
            }
            for (int i = 0 ; i < 60 ; i++)
            {
                if (hasMinute(i))
                    return i;
            }
            throw new DataScheduleItemExpiredException("RdbiMinutes: getMinute: didn't find a valid minute, expired");
            
        }
    
        /**
         * Clamps to 0..59 so every minute lands in one of the two masks.
         */
        private int validateMinute(int min)
        {
            int result = min;
            if (min > 59)
            {
                result = 59;
            }
            else if (min < 0)
            {
                result = 0;
            }
            return result;
        }
        
        public void dump(java.io.PrintStream out)
        {	
            out.println("Minutes interval: " + getInterval());
            String display = ""; 
            
            for (int i = 0 ; i < 60 ; i++)
            {
                if (hasMinute(i))
                    display = display + i  + ", ";
            }
            out.println("Minutes specified: " + display);						
            // Printed after the list so the two halves of the stored bits can be checked directly.
            out.println("Bit pattern: " + bitPattern());
        }
        
        boolean hasPatterns()
        {
            // Uses "!= 0", so a selection that fills the sign bit of loMinutes still counts as a
            // pattern.
            return interval != 0 || loMinutes != 0 || hiMinutes != 0;
        
        }

        /**
         * Builds 60 characters from minute 59 down to 0, so only minute 0 selected gives 59 zeros
         * followed by "1". The loop body is only the if/else; the return runs once, after the
         * loop.
         */
        String bitPattern()
        {
            String display = ""; 
            for (int i = 59; i >= 0; i--)
                if (hasMinute(i))
                    display = display + "1";
                else
                    display = display + "0";
                return display;
        }
        
        private int interval = 0;
        private int loMinutes = 0;
        private int hiMinutes = 0;
        
        static final long serialVersionUID = -8910273089711369192L;
    }

    /**
     * Second part: an interval, or seconds 0..31 in loSeconds at bit sec and 32..59 in hiSeconds
     * at bit sec-32, matching the minute layout.
     */
    public class RdbiSeconds
    implements Recurrence.Seconds, DeeplyCloneable
    {
        public Object clone() ///< return a reference to a new Seconds object with all the state of the original object
        {
            // Three ints are copied, so the copy is independent.
            RdbiSeconds newSeconds = new RdbiSeconds();
            newSeconds.interval = interval;
            newSeconds.loSeconds = loSeconds;
            newSeconds.hiSeconds = hiSeconds;
            return newSeconds;
        }
        
        public void setInterval(int interval)
        {
            this.interval = interval;
        }
        
        public int getInterval()
        {
            return interval;
        }
        
        public void addSecond(int sec)
        {
            // Worked example: second 40 sets hiSeconds bit 8; -5 is clamped to 0 and sets
            // loSeconds bit 0.
            sec = validateSecond(sec);
            if (sec > 31)
            {
                int tmp = sec  - 32;
                hiSeconds |= (0x00001 << tmp);
            }
            else
            {
                loSeconds |= (0x00001 << sec);
            }
        }
        
        /**
         * Like removeMinute, this clamps the value and removes only a second that is present.
         */
        public void removeSecond(int sec)
        {
            sec = validateSecond(sec);
            if (!hasSecond(sec))
                return;
            if (sec > 31)
            {
                int tmp = sec - 32;
                // tmp is already in 0..27, so the clamp changes nothing.
                hiSeconds ^= (0x00001 << validateSecond(tmp));
            }
            else
            {
                loSeconds ^= (0x00001 << validateSecond(sec));
            }
        }
        
        public void removeAllSeconds()
        {
            loSeconds = 0; hiSeconds = 0;
        }
        
        /**
         * Unclamped, like hasMinute; removeSecond clamps before calling.
         */
        public boolean hasSecond(int sec)
        {
            boolean found = false;
            
            if (sec > 31)
            {
                int test = sec - 32;
                found = (hiSeconds & (0x00001 << test)) != 0;
                
            }
            else
            {
                found = (loSeconds & (0x00001 << sec)) != 0;
                
            }
            return found;
        }
        
        public void removeAll()
        {
            // Clears the interval and both masks.
            interval = 0;
            removeAllSeconds();
        }
        
        public boolean isValid()
        {
            if (interval > 0 && (loSeconds > 0 || hiSeconds > 0))
            {
                ContentSystem.err.println("Seconds interval: " + interval + 
                    " Seconds bitmask: " + hiSeconds + " " + loSeconds);
                ContentSystem.err.println("Invalid Recurrence: RdbiRecurrence.Seconds: "+
                    "Interval and collection conflict. Both cannot be set");
                return false;
            }
            return true;
        }
        
        public boolean equals(Recurrence.Seconds seconds)
        {
            // The argument must be an RdbiSeconds or the cast fails.
            return (interval == ((RdbiSeconds)seconds).interval &&
                loSeconds == ((RdbiSeconds)seconds).loSeconds &&
                hiSeconds == ((RdbiSeconds)seconds).hiSeconds);
        }

        private int validateSecond(int sec)
        {
            int result = sec;
            if (sec > 59)
            {
                result = 59;
            }
            else if (sec < 0)
            {
                result = 0;
            }
            return result;
        }
        
        public void dump(java.io.PrintStream out)
        {	
            out.println("Seconds interval: " + getInterval());
            String display = ""; 
            
            for (int i = 0 ; i < 60 ; i++)
            {
                if (hasSecond(i))
                    display = display + i  + ", ";
            }
            out.println("Seconds specified: " + display);						
            // Shows the raw 60-bit layout next to the list of selected seconds.
            out.println("Bit pattern: " + bitPattern());
        }

        /**
         * Same layout as the minute pattern, second 59 first; the return runs once, after the
         * loop.
         */
        String bitPattern()
        {
            String display = ""; 
            for (int i = 59; i >= 0; i--)
                if (hasSecond(i))
                    display = display + "1";
                else
                    display = display + "0";
                return display;
        }

        boolean hasPatterns()
        {
            // Any interval or selected second counts as a pattern.
            return interval > 0 || loSeconds > 0 || hiSeconds > 0;
        }
        
        private int interval = 0;
        private int loSeconds = 0;
        private int hiSeconds = 0;
        
        static final long serialVersionUID = -545504061968085407L;
    }    
    
    ///
    /// RdbiRecurrence implementation
    ///
    
    public Yearly getYearly()
    {
        // The getters return the live parts, so callers change this recurrence through them.
        return years;
    }
    
    public Monthly getMonthly()
    {
        return months;
    }
    
    public Weekly getWeekly()
    {
        return weeks;
    }
    
    public Daily getDaily()
    {
        return days;
    }
    
    public Hourly getHourly()
    {
        // Hour, minute and second parts live inside the daily part; these three getters only
        // forward to it.
        return days.getHourly();
    }
    
    public Minutes getMinutes()
    {
        return days.getMinutes();
    }
    
    public Seconds getSeconds()
    {
        return days.getSeconds();
    }
    
    /**
     * Builds the next publish date from begin: the year and month come from the yearly and monthly
     * parts, then hour and minute come from the daily sub-parts, and second is always forced to 0.
     * An unset month keeps begin's month; any time part that answers NOT_SET (-1) is replaced by 0.
     * Only weekly and daily recurrences adjust the day afterwards; other types keep begin's day.
     */
    public Date getNextOccurence(Date begin) throws DataException
    {
        //Take the begin date and check to make sure it is valid for
        //Any of the sub-intervals of the recurrence
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(begin);
        // getYear may throw when the yearly part is invalid or every listed year has passed; the
        // "> 0" test lets NOT_SET keep begin's year.
        int year = years.getYear(begin);
        if (year > 0)
            cal.set(Calendar.YEAR, year);
        //Get the Month
        int month = months.getMonth(cal.getTime());
        // When no month is set, NOT_SET keeps the month already in the calendar.
        if (month < 0)
            month = cal.get(Calendar.MONTH);
        // A month beyond 11 from the monthly interval is accepted here, and the lenient calendar
        // rolls it into a later year when the time is next computed.
        cal.set(Calendar.MONTH, month);
        //Hour
        int hour = days.hours.getHour(cal.getTime());
        // Hour and minute are both looked up from the same calendar time, before either is
        // applied.
        int minute = days.minutes.getMinute(cal.getTime());
        int second = NOT_SET;
        if (hour < 0)
            hour = 0;
        cal.set(Calendar.HOUR_OF_DAY, hour);
        if (minute < 0)
            minute = 0;
        cal.set(Calendar.MINUTE, minute);
        if (second < 0)
            second = 0;
        cal.set(Calendar.SECOND, second);
        // getRecurrenceType runs the full isValid check again, so an invalid recurrence gives
        // NO_TYPE and keeps begin's day.
        int type = getRecurrenceType();
        switch (type)
        {
        // The weekly adjuster replaces the day with the nearest selected weekday, keeping the time
        // of day set above.
        case WEEKLY_TYPE: {getDayOfWeek(cal);
                                    break;
                                   }
        // The daily adjuster resets the calendar to now or to begin, so the year and month set
        // above are replaced.
        case DAILY_TYPE: {getNextDaily(cal, begin);
                                    break;
                                   }
        default:
                break;         
        
        } 
        
        return cal.getTime();
    }
    
    /**
     * Anchors on the current time, or on the begin date while that is still ahead. It applies the
     * selected hour and minute to that day, and if that moment has already passed it advances by
     * the daily interval. If the interval is 0, a moment already passed stays in the past.
     */
    private void getNextDaily(Calendar cal, Date begin) throws DataException
    {
            // The interval is the step in days used when the chosen time today has already passed;
            // 0 means no step.
            int dayInterval = days.getInterval();
            Date curDate = new Date();
            if (begin.after(curDate))
                curDate = begin;
            // The year and month computed by getNextOccurence are replaced by the anchor's.
            cal.setTime(curDate);
            int hour = days.hours.getHour(cal.getTime());
            int minute = days.minutes.getMinute(cal.getTime());
            // getHour or getMinute may return NOT_SET (-1) here; as in getNextOccurence it is
            // replaced by 0.
            if (hour < 0)
                hour = 0;
            cal.set(Calendar.HOUR_OF_DAY, hour);
            if (minute < 0)
                minute = 0;
            cal.set(Calendar.MINUTE, minute);
            // Seconds are zeroed but milliseconds keep the anchor's value.
            cal.set(Calendar.SECOND, 0);

            // The comparison is strict, so a time equal to the anchor, down to the millisecond, is kept
            // as is.
            if (cal.getTime().before(curDate))
                cal.add(Calendar.DAY_OF_YEAR, dayInterval);
    }

    
    public boolean isValid()
    {
        // Each part is checked separately first, so the trace can name which one failed.
        boolean isValid = true;
        boolean validYear = years.isValid();
        boolean validMonth = months.isValid();
        boolean validWeek = weeks.isValid();
        boolean validDay = days.isValid();
        boolean validHour = days.getHourly().isValid();
        boolean validMin = days.getMinutes().isValid();
        boolean validSec = days.getSeconds().isValid();
        // The time parts have no combination rules and only need to be valid on their own.
        boolean validTime = validHour && validMin && validSec;
        String dbg = "RdbiRecurrence.isValid()\r\n";
        dbg += (validYear? "" : "years is invalid\r\n");
        dbg += (validMonth? "" : "month is invalid\r\n");
        dbg += (validWeek? "" : "week is invalid\r\n");
        dbg += (validDay? "" : "day is invalid\r\n");
        
        // Yearly settings are left out, so a recurrence with only yearly settings counts as having
        // no recurrence.
        boolean recurrenceMonth = months.hasPatterns();
        boolean recurrenceWeek = weeks.hasPatterns();
        boolean recurrenceDay = days.hasPatterns();
        boolean recurrence = recurrenceMonth || recurrenceWeek || recurrenceDay;
        dbg += (recurrenceMonth? "Month has recurrence\r\n" : "Month has no recurrence\r\n");
        dbg += (recurrenceWeek? "Week has recurrence\r\n" : "Week has no recurrence\r\n");
        dbg += (recurrenceDay? "Days has recurrence\r\n" : "Days has no recurrence\r\n");
        
        // y_d is a daily day pattern, y_w_dow any weekly pattern, y_m_wom_dow weeks of the month,
        // y_m_dom days of the month or a month interval, and y_wi_dow a weekly interval.
        boolean y_d = validYear && validDay && recurrenceDay;
        boolean y_w_dow = validYear && validWeek && recurrenceWeek;
        boolean y_m_wom_dow = validYear && validMonth && validWeek && months.weekOfMonth != 0;
        boolean y_m_dom = validYear && validMonth && (months.dayOfMonth != 0 || months.interval != 0);
        boolean y_wi_dow = validYear && validWeek && weeks.interval != 0;
        // At least one combination must hold once any month, week or day pattern exists.
        boolean validCombo = y_d | y_w_dow | y_m_wom_dow | y_m_dom | y_wi_dow;
        dbg += (validCombo? "Valid combo\r\n":"Invalid combo\r\n");

        // Each clause forbids one pair from holding together; a daily pattern plus weekly days
        // sets y_d and y_w_dow and fails. y_w_dow is not paired with y_wi_dow, so a weekly
        // interval, which sets both, still passes.
        boolean uniqueCombo = (!y_d || !y_w_dow) &&
                                        (!y_d || !y_m_wom_dow) &&
                                        (!y_d || !y_m_wom_dow) &&
                                        (!y_d || !y_wi_dow) &&
                                        (!y_w_dow || !y_m_wom_dow) &&
                                        (!y_w_dow || !y_m_dom) &&
                                        (!y_m_wom_dow || !y_m_dom) &&
                                        (!y_m_wom_dow || !y_wi_dow) &&
                                        (!y_m_dom || !y_wi_dow);
        dbg += "Combinations\r\n";
        dbg += "------------\r\n";
        dbg += "y_d " + y_d + "\r\n";
        dbg += "y_w_dow " + y_w_dow + "\r\n";
        dbg += "y_m_wom_dow " + y_m_wom_dow + "\r\n";
        dbg += "y_m_dom " + y_m_dom + "\r\n";
        dbg += "y_wi_dow " + y_wi_dow + "\r\n";
        dbg += (uniqueCombo? "Unique combo\r\n" : "Not a unique combo\r\n");


        // With no month, week or day pattern, the combination rules are skipped and only the
        // per-part checks decide.
        if (recurrence)
        {
            isValid = (validYear && validMonth && validWeek && validDay && validCombo && uniqueCombo && validTime);
            dbg += (isValid? "Valid recurrence" : "Invalid recurrence");
        }
        else
        {
            isValid = (validYear && validMonth && validWeek && validDay && validTime);
            dbg += (isValid? "Valid objectgs" : "Invalid objecs");
        }
        // The built-up trace text is emitted only on failure.
        if (!isValid) ScheduleToolboxRep.TRACE(dbg);
        return isValid;

    }
    
    public boolean equals(Recurrence recur)
    {
        // Each part's equals casts its argument, so recur must hand back the Rdbi part types.
        return (years.equals(recur.getYearly()) &&
            months.equals(recur.getMonthly()) &&
            weeks.equals(recur.getWeekly()) &&
            days.equals(recur.getDaily()));
    }					
    
    public void dump(java.io.PrintStream out)
    {
        this.years.dump(out);
        this.months.dump(out);
        this.weeks.dump(out);
        this.days.dump(out);
    }
    
    public boolean hasPatterns()
    {
        // Unlike isValid, this counts yearly settings as a pattern.
        return years.hasPatterns() ||
             months.hasPatterns() ||
             weeks.hasPatterns() ||
             days.hasPatterns();
    }
    
    /**
     * Returns the stored limit on how many times to publish; the default is 0.
     */
    public int getMumberOfTimesToPublish()
    {
        return maxNumberToPublish;
    }
    
    public void setMumberOfTimesToPublish( int max)
    {
        maxNumberToPublish = max;
    }
    
    public int getMumberPublished()
    {
        return currentNumberPublished;
    }

    /// essentially clear all the state of this object
    public void removeAll()
    {
        // The yearly and monthly intervals are cleared here as well. Publish counters are kept.
        this.years.removeAllYears();
        // The monthly removeAll keeps its interval, which is why it is cleared separately here;
        // the weekly and daily removeAll clear their own.
        this.years.setInterval(0);
        this.months.removeAll();
        this.months.setInterval(0);
        this.weeks.removeAll();
        this.days.removeAll();
    }
        
    /**
     * Returns the count from before the increment, so the first call returns 0 and leaves the
     * counter at 1.
     */
    public int incrementNumberPublished()
    {
        int old = currentNumberPublished;
        ++currentNumberPublished;
        return old;
    }    
    
    public Object clone() //< return a new instance of the Recurrence with all the state
    {
        // The new recurrence starts with its own fresh parts, each bound to it as their outer
        // instance.
        RdbiRecurrence recurrence = new RdbiRecurrence();
        RdbiYearly yearCopy = (RdbiYearly)this.years.clone();
        // The fields are copied into the new recurrence's own yearly part so that it stays bound
        // to the new object, whose weekly and daily parts getYear reads.
        recurrence.years.interval = yearCopy.interval;
        recurrence.years.yearSet = yearCopy.yearSet;
        recurrence.months = (RdbiMonthly)this.months.clone();
        recurrence.weeks = (RdbiWeekly)this.weeks.clone();
        RdbiDaily dayCopy = (RdbiDaily)this.days.clone();
        // The daily part reads the outer monthly and weekly parts in getDay, so its fields are
        // copied into the new recurrence's own daily part instead of using the clone directly.
        recurrence.days.interval = dayCopy.interval;
        recurrence.days.dayOfYear = dayCopy.dayOfYear;
        recurrence.days.hiDays = dayCopy.hiDays;
        recurrence.days.hours = dayCopy.hours;
        recurrence.days.minutes = dayCopy.minutes;
        recurrence.days.seconds = dayCopy.seconds;
        // Publish counters are copied, so a clone resumes counting where the original stands.
        recurrence.maxNumberToPublish = maxNumberToPublish;
        recurrence.currentNumberPublished = currentNumberPublished;
        return recurrence;
    }
    /**
     * Returned by part getters when nothing is selected; callers test "< 0", "> 0" or "!=
     * NOT_SET".
     */
    static final int NOT_SET = -1;
    private int maxNumberToPublish = 0;
    private int currentNumberPublished = 0;
    private RdbiYearly years = new RdbiYearly();
    private RdbiMonthly months = new RdbiMonthly();
    private RdbiWeekly weeks = new RdbiWeekly();
    private RdbiDaily days = new RdbiDaily();

    /**
     * Selects which day adjuster getNextOccurence applies; NO_TYPE leaves begin's day untouched.
     */
    static final int NO_TYPE = 0;
    static final int WEEKLY_TYPE = 1;
    static final int DAILY_TYPE = 2;
    
    /**
     * Once isValid passes, uniqueCombo rules out weekly and daily patterns together, so at most
     * one of the two tests below succeeds. A pattern that is only monthly gives NO_TYPE.
     */
    private int getRecurrenceType()
    {
        //return type of Recurrence searching from the largest
        
        if (isValid())
        {
            boolean validWeek = weeks.isValid();
            boolean validDay = days.isValid();
            boolean recurrenceWeek = weeks.hasPatterns();
            boolean recurrenceDay = days.hasPatterns();
                        
            if (validWeek && recurrenceWeek)
                return WEEKLY_TYPE;
            if (validDay && recurrenceDay)
                return DAILY_TYPE;
        }
        return NO_TYPE;
    }

    /**
     * Moves cal onto a selected weekday, using the current day of week to decide whether to stay
     * in this week or jump 7 days ahead. Every selected day is tried from the date cal starts on,
     * and the earliest resulting date is kept.
     */
    void getDayOfWeek(Calendar cal) throws DataException
    {
        if (!isValid())
            throw new DataRecurrenceInvalidException();
        
        // The set holds Recurrence.Day values; adding 1 to each gives its Calendar.DAY_OF_WEEK
        // number.
        Set dowSet = getWeekly().getDayOfWeekSet();
            Iterator it = dowSet.iterator();
            Calendar now = new GregorianCalendar();
            // Each candidate starts from the same moment, so one day's adjustment never affects
            // the next.
            Date start = cal.getTime();
            Date nearest = null;
            while (it.hasNext())
            {
                //Get the series of days to check
                int i = ((Integer)it.next()).intValue();
                //Set the calendar
                cal.setTime(start);
                // b is the weekday of the start date and c is today's weekday, both in Calendar
                // numbering.
                int b = cal.get(Calendar.DAY_OF_WEEK);
                now.setTime(new Date());
                int c = now.get(Calendar.DAY_OF_WEEK);
                // This branch handles a selected weekday that is the start date's own weekday; a
                // start still ahead of now is kept.
                if ((i + 1) == b)
                {//Check to see if the current date is within this week
                    if (b == c)
                    {
                        //Check to see if it is before now
                        if (cal.getTime().before(now.getTime()))
                            //Move one week ahead
                            cal.add(Calendar.DAY_OF_WEEK, 1 * 7);
                    }
                    //Already passed this week, move one week ahead
                    else if (b < c)
                        cal.add(Calendar.DAY_OF_WEEK, 1 * 7);
                    //Set to next date in spec
                    else
                        cal.set(Calendar.DAY_OF_WEEK, b);
                }
                else
                {
                    // Setting DAY_OF_WEEK moves cal within the calendar week that start falls in,
                    // as the default locale defines that week.
                    cal.set(Calendar.DAY_OF_WEEK, i + 1);
                    //Check this date to see if the current date is inside
                    if (i + 1 == c)
                    {
                        if (cal.getTime().before(now.getTime()))
                            //Move one week ahead
                            cal.add(Calendar.DAY_OF_WEEK, 1 * 7);
                    }
                    //If it is before now then move one week ahead
                    else if (i + 1 < c)
                        cal.add(Calendar.DAY_OF_WEEK, 1 * 7);
                    else
                        cal.set(Calendar.DAY_OF_WEEK, i + 1);
                }
                // Keeps the earliest candidate; the iteration order of the set does not matter
                // because the minimum is taken.
                if (nearest == null || cal.getTime().before(nearest))
                    nearest = cal.getTime();
            }
            // With no selected weekdays the loop does not run and cal keeps the time it came in
            // with.
            if (nearest != null)
                cal.setTime(nearest);
    }

    
    /**
     * Fixed so stored schedules still deserialize after compatible changes; fields missing from
     * older streams read as defaults.
     */
    static final long serialVersionUID = -994433820361334695L;
}
