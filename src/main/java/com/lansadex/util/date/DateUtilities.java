package com.lansadex.util.date;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * DateUtilities -- class to expose date utilities:
 * parsing date strings and converting between java and portal dates.
 */



public class DateUtilities
	{

  //difference in minutes between unix epoch (java long time) and portal epoch
  private static final long MINUTE_OFFSET = 15778080l;
  
  /**
   * Order of attempts: the explicit pattern, then each default pattern in list order, then the
   * locale's default date format. A null dateStr returns null without parsing.
   */
  public static Date parseDate(String dateStr, String pattern, List defaultPatterns) {
    Date date = null;
    boolean found = false;
    if(null != dateStr) {
      dateStr = dateStr.trim();
    }
    if(null != pattern) {
      pattern = pattern.trim();
    }
    if(null != pattern && null != dateStr) {
      date = parse(dateStr, pattern);
      if(null != date) {
        found = true;
      }
    }
    // Default patterns are tried only if the explicit pattern was absent or failed to match.
    if(!found && null != dateStr && null != defaultPatterns) {
      date = parseUsingDefaults(dateStr, defaultPatterns);
      if(null != date) {
        found = true;
      }
    }
    if(!found && null != dateStr) {
      //none of the above formats matched attempt to parse as a default date
      DateFormat df = DateFormat.getDateInstance();
      date = parse(dateStr, df);
      if(null != date) {
        found = true;
      }
    }
    return date;
  }
  
  private static Date parseUsingDefaults(String dateStr, List list) {
    Date date = null;
    // The first pattern that parses wins; later patterns are never tried even if they would fit
    // better.
    for(Iterator it = list.iterator(); it.hasNext(); ) {
      String configuredPattern = (String) it.next();
      date = parse(dateStr, configuredPattern);
      if(null != date) {
        //date found
        break;
      }
    }
    return date;
  }
  
  private static Date parse(String dateStr, String pattern) {
    Date date = null;
    DateFormat df = null;
    // A null or empty pattern is skipped and yields null rather than an exception.
    if(null != pattern && !pattern.equals("")) {
      df = new SimpleDateFormat(pattern);
      date = parse(dateStr, df);
    }
    return date;
  }
  
  private static Date parse(String dateStr, DateFormat df) {
    Date date = null;
    try {
      //try to parse date, null if it does not match the format
      date = df.parse(dateStr);  
    } catch(ParseException pe) {
      date = null;
    }
    return date;
  }
  
  public static long javaDateToPortalDate(long date) {
    // Converts milliseconds to whole minutes, dropping seconds, then shifts the epoch. For
    // example, MINUTE_OFFSET * 60000 ms maps to 0.
    return date / 60000l - MINUTE_OFFSET;
  }
  
  public static long portalDateToJavaDate(long minutes) {
    // The inverse of javaDateToPortalDate up to the dropped seconds; portal minute 0 gives
    // MINUTE_OFFSET * 60000 ms.
    return (minutes + MINUTE_OFFSET) * 60000l;
  }
}
