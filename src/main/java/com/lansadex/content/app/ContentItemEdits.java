/*
 * Holds the editable state of one content item in public fields, with nested classes that wrap
 * each kind of property value for editing: plain values, references to other items, date-and-time
 * pairs, files and images. A date property splits a Date into a date string in M/d/yyyy and a
 * half-hour slot index, and getDate joins the two back into one Date. A file property holds either
 * an already stored value or a newly supplied name and bytes. clone copies the property list
 * itself but not its elements.
 */
package com.lansadex.content.app;

import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.StringResource;
import com.lansadex.content.data.AccountUser;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.FilePropertyValue;
import com.lansadex.content.data.ImagePropertyValue;
import com.lansadex.content.data.error.DataException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ContentItemEdits implements Cloneable {
    private static final Log LOG = LogFactory.getLog(ContentItemEdits.class);

    public String name;
    public String target;
    public String communityContentTypeId;
    public String communityTemplateId;
    public String communityDefaultItemId;
    public List propertyList;
    public AccountUser owner;
    public String itemNotes = null;
    public String indexLanguage = null;
    public boolean itemAllowsPublishNotInWorkflow = false;
    
    /**
     * The new list holds the same property objects, so adding or removing entries in the clone
     * leaves the original alone, but changing a shared property object shows in both. A null
     * propertyList makes the ArrayList constructor throw NullPointerException.
     */
    public Object clone() {
        ContentItemEdits clone = null;
        try {
            clone = (ContentItemEdits)super.clone();
        } catch (CloneNotSupportedException e) {
            // The class implements Cloneable, so super.clone should not throw here.
            throw new ContentRuntimeException("com.lansadex.content.app.ContentItemEdits.clone(): Unexpected CloneNotSupportedException");
        }
        clone.propertyList = new ArrayList(propertyList);
        return clone;
    }
    
    public static class Property {
        public Object value;
        public Property(Object arg_value) {
            value = arg_value;
        }
    }
    
    public static class ItemRefProperty {
        public ContentItem item;
        public String id;
        public String name;
        public boolean expanded;
        
        /**
         * The id and name are read once, here. A DataException is rethrown unchecked, so callers
         * need no checked handler; expanded always starts false.
         */
        public ItemRefProperty(ContentItem arg_item) {
            item = arg_item;
            expanded = false;
            try {
            	id = arg_item.getUniqueId().uniqueString();
                name = arg_item.getName();
            } catch (DataException e) {
                throw new ContentRuntimeException("com.lansadex.content.app.ContentItemEdits.ItemRefProperty():Unexpected expection: DataException: " + e);
            }
        }
    }

    public static class DateProperty {
        public DatePickerProperty dateProperty;
        public TimePickerProperty timeProperty;
        
        public DateProperty(Date arg_date) {
            SimpleDateFormat dateFmt = new SimpleDateFormat(DatePickerProperty.DATE_FORMAT, StringResource.getContextLocale());
            try {
                dateProperty = new DatePickerProperty(dateFmt.format(arg_date));
            } catch (IllegalArgumentException e) {
                LOG.error("Error formatting date for datepicker.  Used format: " + DatePickerProperty.DATE_FORMAT);
                throw e;
            }

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(arg_date);
            int hours = calendar.get(Calendar.HOUR_OF_DAY);
            int minutes = calendar.get(Calendar.MINUTE);
            // Turns the time of day into a slot index, rounding down to the slot. For 14:45 this
            // gives (840 + 45) / 30 = 29, which reads back as 14:30.
            int time = (hours*60 + minutes) / TimePickerProperty.MINUTE_INCREMENT;
            timeProperty = new TimePickerProperty(time);            
        }

        /**
         * arg_date should be text in DatePickerProperty.DATE_FORMAT, and arg_time is a slot index
         * as computed in the other constructor.
         */
        public DateProperty(String arg_date, int arg_time) {
            dateProperty = new DatePickerProperty(arg_date);
            timeProperty = new TimePickerProperty(arg_time);            
        }

        /**
         * The parsed date starts at midnight, so seconds and milliseconds stay zero. Only the hour
         * and minute come from the time slot.
         */
        public Date getDate() throws ParseException {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(dateProperty.getDate());
            calendar.set(Calendar.HOUR_OF_DAY, timeProperty.getHourOfDay());
            calendar.set(Calendar.MINUTE, timeProperty.getMinutes());
            return calendar.getTime();
        }

        public boolean isSet() {
            // Only the empty string counts as unset, so a null date reads as set.
            return !("".equals(dateProperty.date));
        }
        
        public static class DatePickerProperty {
            public String date;
            public static final int PIVOT_DATE = 50;
            public static final String DATE_FORMAT = "M/d/yyyy";

            public DatePickerProperty(String arg_date) {
                date = arg_date;
            }

            public Date getDate() throws ParseException {
                // Parses with a two-letter year so two-digit years use the pivot; four-digit years
                // are still read literally.
                SimpleDateFormat dateFmt = new SimpleDateFormat("M/d/yy", StringResource.getContextLocale());

                Calendar pivotCal = Calendar.getInstance();
                // Two-digit years are placed in the hundred years that start on 1 February 1950.
                // So "3/1/50" parses to 1950, while "1/1/50" falls before the start and parses to
                // 2050.
                pivotCal.set(1900 + PIVOT_DATE, Calendar.FEBRUARY, 1);
                dateFmt.set2DigitYearStart(pivotCal.getTime());
                
                // Throws ParseException when the text does not match M/d/yy, including when it
                // is empty.
                return dateFmt.parse(date);
            }
        }

        public static class TimePickerProperty {
            public int time;

            public static final int MINUTE_INCREMENT = 30;

            public TimePickerProperty(int arg_time) {
                time = arg_time;
            }

            public TimePickerProperty(int hours, int minutes) {
                // Assumes two slots per hour, which matches a MINUTE_INCREMENT of 30, and the
                // getters below assume the same. For example, (9, 45) gives 18 + 1 = 19.
                time = hours*2 + minutes / MINUTE_INCREMENT;
            }

            public int getHourOfDay() {
                // Slot 19 gives hour 9 here and minutes 1 * 30 = 30 below.
                return time / 2;
            }
            
            public int getMinutes() {
                return (time % 2) * MINUTE_INCREMENT;
            }
        }
    }

    public static class ImageProperty extends FileProperty {
        public String height;
        public String width;
        public boolean newFileUpload = false;
        
        /**
         * Starts from a stored image and converts its integer dimensions to strings for editing.
         */
        public ImageProperty(ImagePropertyValue arg_image) {
            super(arg_image);
            height = Integer.toString(arg_image.getHeight());
            width = Integer.toString(arg_image.getWidth());
        }
        
        /**
         * A null width or height becomes an empty string. Because the superclass name-and-bytes
         * constructor is used, filePropertyValue stays null.
         */
        public ImageProperty(String arg_name, ImagePropertyValue arg_image, String arg_width, String arg_height) {
            super(arg_name, arg_image);
            if (arg_height == null)
                arg_height = "";
            if (arg_width == null)
                arg_width = "";
            height = arg_height;
            width = arg_width;
        }

        public ImageProperty(ImageProperty arg_image) {
            super(arg_image);
            height = arg_image.height;
            width = arg_image.width;
        }
    }
    
    /**
     * Created from a stored value, it sets filePropertyValue and leaves bytes null. Created from a
     * name and bytes, as for a new upload, it leaves filePropertyValue null.
     */
    public static class FileProperty {
        public String name;
        public FilePropertyValue bytes;
        public FilePropertyValue filePropertyValue;
        
        public FileProperty(FilePropertyValue arg_filePropertyValue) {
            filePropertyValue = arg_filePropertyValue;
            name = arg_filePropertyValue.getName();
            bytes = null;
        }
        
        public FileProperty(String arg_name, FilePropertyValue arg_bytes) {
            name = arg_name;
            bytes = arg_bytes;
        }

        /**
         * Copies references only, so the copy and the source share the same FilePropertyValue
         * objects.
         */
        public FileProperty(FileProperty arg_file) {
            name = arg_file.name;
            bytes = arg_file.bytes;
            filePropertyValue = arg_file.filePropertyValue;
        }
    }

}
