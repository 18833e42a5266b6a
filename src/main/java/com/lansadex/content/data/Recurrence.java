/*
 * Models a publishing recurrence as optional pattern levels from yearly down to seconds. Each
 * level has an interval and its own selected values. A limit on how many times to publish is kept
 * beside a count of how many have run. Month, Week and Day supply zero-based index constants,
 * ranges and display names, and Day converts to and from java.util.Calendar's one-based day
 * numbering. Callers fill in patterns through the nested interfaces, then ask getNextOccurence for
 * the date that follows a given one. The whole recurrence is Serializable and DeeplyCloneable.
 */
package com.lansadex.content.data;

import com.lansadex.content.StringResource;
import com.lansadex.content.data.error.DataException;
import com.lansadex.util.DeeplyCloneable;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

public interface Recurrence extends Serializable, DeeplyCloneable {
    /**
     * Distinct codes for how a recurrence ends: at a date, after a maximum count, or not at all.
     */
    int ENDTYPE_DATE = 200;
    int ENDTYPE_MAX = 201;
    int ENDTYPE_NONE = 202;

    Recurrence.Yearly getYearly();

    Recurrence.Monthly getMonthly();

    Recurrence.Weekly getWeekly();

    Recurrence.Daily getDaily();

    Recurrence.Hourly getHourly();

    Recurrence.Minutes getMinutes();

    Recurrence.Seconds getSeconds();

    void removeAll();

    /**
     * Starts from the given date and returns the next date the patterns select; it may fail with
     * DataException.
     */
    Date getNextOccurence(Date from) throws DataException;

    /**
     * The publish limit and the running count are separate values; incrementNumberPublished
     * advances the count and returns an int.
     */
    int getMumberOfTimesToPublish();

    void setMumberOfTimesToPublish(int times);

    int getMumberPublished();

    int incrementNumberPublished();

    boolean isValid();

    /**
     * This is an overload, not an override of Object.equals, so collections and Object-typed calls
     * still use Object.equals.
     */
    boolean equals(Recurrence other);

    boolean hasPatterns();

    public static class Month {
        /**
         * Month indices match java.util.Calendar's zero-based MONTH values, JANUARY 0 through
         * DECEMBER 11, so they can be used with Calendar directly.
         */
        public static int JANUARY = 0;
        public static int FEBRUARY = 1;
        public static int MARCH = 2;
        public static int APRIL = 3;
        public static int MAY = 4;
        public static int JUNE = 5;
        public static int JULY = 6;
        public static int AUGUST = 7;
        public static int SEPTEMBER = 8;
        public static int OCTOBER = 9;
        public static int NOVEMBER = 10;
        public static int DECEMBER = 11;
        /**
         * MAXMONTH, 12, counts the months and sizes the name table; getSize returns it, while
         * getMax returns the highest index, 11.
         */
        private static int MAXMONTH = 12;
        private static String[] strings = new String[MAXMONTH];

        public Month() {
        }

        public static int getSize() {
            return MAXMONTH;
        }

        public static int getMax() {
            return DECEMBER;
        }

        public static int getMin() {
            return JANUARY;
        }

        public static String getLocalizedString(int monthNumber) {
            // Reads the table filled by the static block, so the result is the fixed English name;
            // an index outside 0 to 11 throws ArrayIndexOutOfBoundsException.
            return strings[monthNumber];
        }

        static {
            // Runs once at class load and fills each slot by its constant; for example
            // strings[MARCH] is strings[2], March.
            strings[JANUARY] = "January";
            strings[FEBRUARY] = "February";
            strings[MARCH] = "March";
            strings[APRIL] = "April";
            strings[MAY] = "May";
            strings[JUNE] = "June";
            strings[JULY] = "July";
            strings[AUGUST] = "August";
            strings[SEPTEMBER] = "September";
            strings[OCTOBER] = "October";
            strings[NOVEMBER] = "November";
            strings[DECEMBER] = "December";
        }
    }

    public static class Week {
        /**
         * Week numbers are zero-based from FIRSTWEEK 0, and LASTWEEK, 4, is labelled Last Week.
         */
        public static int FIRSTWEEK = 0;
        public static int SECONDWEEK = 1;
        public static int THIRDWEEK = 2;
        public static int FOURTHWEEK = 3;
        public static int LASTWEEK = 4;
        /**
         * MAXWEEK, 5, counts the entries and sizes the table; getMax returns LASTWEEK, 4, one
         * less.
         */
        private static int MAXWEEK = 5;
        private static String[] strings = new String[MAXWEEK];

        public Week() {
        }

        public static int getSize() {
            return MAXWEEK;
        }

        public static int getMax() {
            return LASTWEEK;
        }

        public static int getMin() {
            return FIRSTWEEK;
        }

        public static String getLocalizedString(int weekNumber) {
            // Returns the fixed English label from the table; an index outside 0 to 4 throws
            // ArrayIndexOutOfBoundsException.
            return strings[weekNumber];
        }

        static {
            strings[FIRSTWEEK] = "First Week";
            strings[SECONDWEEK] = "Second Week";
            strings[THIRDWEEK] = "Third Week";
            strings[FOURTHWEEK] = "Fourth Week";
            strings[LASTWEEK] = "Last Week";
        }
    }

    public static class Day {
        /**
         * Day numbers run from SUNDAY 0 to SATURDAY 6, one less than java.util.Calendar's
         * DAY_OF_WEEK values, which start at SUNDAY 1.
         */
        public static int SUNDAY = 0;
        public static int MONDAY = 1;
        public static int TUESDAY = 2;
        public static int WEDNESDAY = 3;
        public static int THURSDAY = 4;
        public static int FRIDAY = 5;
        public static int SATURDAY = 6;

        public Day() {
        }

        public static int getMin() {
            return SUNDAY;
        }

        public static int getMax() {
            return SATURDAY;
        }

        public static String getLocalizedString(int dayOfWeek) {
            // The same context locale drives both the calendar and the formatter, so the weekday
            // name comes out in that locale's language.
            Locale locale = StringResource.getContextLocale();
            Calendar cal = Calendar.getInstance(locale);
            // Field 7 is Calendar.DAY_OF_WEEK, so the zero-based day is shifted up by one: MONDAY
            // 1 becomes Calendar.MONDAY 2. The E pattern then formats the abbreviated weekday
            // name, such as Mon in English.
            cal.set(7, dayOfWeek + 1);
            SimpleDateFormat df = new SimpleDateFormat("E", locale);
            return df.format(cal.getTime());
        }

        public static int getFirstDayOfWeek(Locale loc) {
            Calendar cal = Calendar.getInstance(loc);
            // Calendar reports the first day in its one-based numbering, and subtracting one maps
            // it onto the Day constants. A locale whose week starts on Sunday gives 0; one that
            // starts on Monday gives 1.
            int firstDay = cal.getFirstDayOfWeek() - 1;
            return firstDay;
        }
    }

    /**
     * Seconds, Minutes and Hourly share one shape: an interval; add, remove and has methods over
     * selected values; a clear of those values; a broader removeAll; and an isValid check. Of the
     * three, only Minutes and Hourly expose their values as a Set.
     */
    public interface Seconds extends Serializable {
        void setInterval(int interval);

        int getInterval();

        void addSecond(int second);

        void removeSecond(int second);

        void removeAllSeconds();

        boolean hasSecond(int second);

        void removeAll();

        boolean isValid();

        /**
         * Like the outer equals, this overload takes the specific level type and does not replace
         * Object.equals.
         */
        boolean equals(Recurrence.Seconds other);
    }

    public interface Minutes extends Serializable {
        void setInterval(int interval);

        int getInterval();

        void addMinute(int minute);

        void removeMinute(int minute);

        void removeAllMinutes();

        /**
         * Returns a raw Set, so the element type is fixed by the implementation rather than by
         * this signature.
         */
        Set getMinutesSet();

        boolean hasMinute(int minute);

        void removeAll();

        boolean isValid();

        boolean equals(Recurrence.Minutes other);
    }

    public interface Hourly extends Serializable {
        void setInterval(int interval);

        int getInterval();

        void addHour(int hour);

        void removeHour(int hour);

        void removeAllHours();

        Set getHoursSet();

        boolean hasHour(int hour);

        void removeAll();

        boolean isValid();

        boolean equals(Recurrence.Hourly other);
    }

    /**
     * Daily selects days of the year and carries its own Hourly, Minutes and Seconds levels for
     * times within those days; unlike the other levels it declares no removeAll.
     */
    public interface Daily extends Serializable {
        void setInterval(int interval);

        int getInterval();

        void addDayOfTheYear(int day);

        void removeDayOfTheYear(int day);

        void removeAllDaysOfTheYear();

        boolean hasDayOfTheYear(int day);

        Recurrence.Hourly getHourly();

        Recurrence.Minutes getMinutes();

        Recurrence.Seconds getSeconds();

        boolean isValid();

        boolean equals(Recurrence.Daily other);
    }

    /**
     * Weekly keeps weeks of the year and days of the week as separate selections; only the days
     * have a clear method and a Set view.
     */
    public interface Weekly extends Serializable {
        void setInterval(int interval);

        Set getDayOfWeekSet();

        int getInterval();

        void addWeekOfTheYear(int week);

        void removeWeekOfTheYear(int week);

        boolean hasWeekOfTheYear(int week);

        void addDayOfTheWeek(int day);

        void removeDayOfTheWeek(int day);

        void removeAllDaysOfTheWeek();

        boolean hasDayOfTheWeek(int day);

        void removeAll();

        boolean isValid();

        boolean equals(Recurrence.Weekly other);
    }

    /**
     * Monthly keeps three independent selections: months, days of the month and weeks of the
     * month. Each has its own add, remove, clear and has methods, and Month and Week define
     * matching zero-based index constants.
     */
    public interface Monthly extends Serializable {
        void setInterval(int interval);

        int getInterval();

        void addMonth(int month);

        void removeMonth(int month);

        void removeAllMonths();

        boolean hasMonth(int month);

        void addDayOfTheMonth(int day);

        void removeDayOfTheMonth(int day);

        void removeAllDaysOfTheMonth();

        boolean hasDayOfTheMonth(int day);

        void addWeekOfTheMonth(int week);

        void removeWeekOfTheMonth(int week);

        void removeAllWeeksOfTheMonth();

        boolean hasWeekOfTheMonth(int week);

        boolean isValid();

        void removeAll();

        boolean equals(Recurrence.Monthly other);
    }

    /**
     * Yearly selects years by number alongside an interval; getYearly on the outer interface
     * returns this level.
     */
    public interface Yearly extends Serializable {
        void setInterval(int interval);

        int getInterval();

        void addYear(int year);

        void removeYear(int year);

        void removeAllYears();

        boolean hasYear(int year);

        boolean isValid();

        boolean equals(Recurrence.Yearly other);
    }
}
