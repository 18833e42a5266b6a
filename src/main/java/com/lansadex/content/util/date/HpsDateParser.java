package com.lansadex.content.util.date;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAccessor;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates that imports and portlet settings give as text. Surrounding spaces are ignored;
 * null, or text that does not fit as a whole, gives null.
 */
public class HpsDateParser {

    /** The interchange form, then the editor's date form. */
    private static final String[] PATTERNS = {"MM/dd/yyyy hh:mm:ss a", "M/d/yyyy"};

    /**
     * Tries ISO 8601, the patterns above, then the default locale's date-time and date forms.
     */
    public static Date parseDate(String value) {
        if (value == null) {
            return null;
        }
        value = value.trim();
        Date date = parseIso8601(value);
        // Each pattern gets a new SimpleDateFormat, since that class is not thread-safe and parse
        // changes its leniency. "12/31/2004 11:05:00 PM" fits the first pattern and "2/3/2004" the
        // second.
        for (int i = 0; date == null && i < PATTERNS.length; i++) {
            date = parse(value, new SimpleDateFormat(PATTERNS[i], Locale.US));
        }
        if (date == null) {
            date = parse(value, DateFormat.getDateTimeInstance());
        }
        // These forms follow the JVM default locale, so the same text can parse differently on
        // another machine.
        return (date != null) ? date : parse(value, DateFormat.getDateInstance());
    }

    /**
     * The format is "ISO 8601" or a SimpleDateFormat pattern; with none, or a bad pattern, every
     * form of parseDate(String) is tried.
     */
    public static Date parseDate(String value, String format) {
        if (value == null || format == null || format.trim().length() == 0) {
            return parseDate(value);
        }
        if (format.trim().equalsIgnoreCase("ISO 8601")) {
            return parseIso8601(value.trim());
        }
        try {
            // An invalid pattern throws IllegalArgumentException from the constructor, which leads
            // to the fallback. This form uses the default locale, unlike PATTERNS.
            return parse(value.trim(), new SimpleDateFormat(format));
        } catch (IllegalArgumentException x) {
            return parseDate(value);
        }
    }

    /**
     * A date, or a date and time with an optional offset; without an offset the local zone applies.
     */
    private static Date parseIso8601(String value) {
        try {
            // The zoned form is tried first, so "2004-03-01T10:00:00+01:00" keeps its offset,
            // while "2004-03-01T10:00:00" falls to LocalDateTime.
            TemporalAccessor parsed = DateTimeFormatter.ISO_DATE_TIME.parseBest(value, ZonedDateTime::from, LocalDateTime::from);
            if (parsed instanceof ZonedDateTime) {
                return Date.from(((ZonedDateTime)parsed).toInstant());
            }
            return Date.from(((LocalDateTime)parsed).atZone(ZoneId.systemDefault()).toInstant());
        } catch (DateTimeParseException x) {
        }
        // A bare date such as "2004-03-01" fails ISO_DATE_TIME, which needs a time, and becomes
        // local midnight.
        try {
            return Date.from(LocalDate.parse(value).atStartOfDay(ZoneId.systemDefault()).toInstant());
        } catch (DateTimeParseException x) {
            return null;
        }
    }

    private static Date parse(String value, DateFormat format) {
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(value, position);
        // This parse stops at the first unreadable character without error, so only a match of the
        // whole text counts: "3/1/2004x" gives null.
        return (position.getIndex() == value.length()) ? date : null;
    }
}
