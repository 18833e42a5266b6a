/*
 * Holds the values a schedule item page shows: publish and expire recurrence options, once dates,
 * daily and weekly times, the publishable's name, its last publish date, any scheduler error and
 * an expiry flag. ScheduleItemClient fills the package-private fields after building the page, and
 * the public getters read them back. getPublishingError turns the stored error or last publish
 * date into localized text. getDayOfWeekHtml builds the weekly day-of-week select, which is
 * disabled unless amEditing(0) is true.
 */
package com.lansadex.content.client.http;

import com.lansadex.content.StringResource;
import com.lansadex.content.app.ContentItemEdits;
import com.lansadex.content.data.Recurrence;
import com.lansadex.content.publish.mbeans.schedule.ScheduleError;

import java.util.Date;

public class ScheduleItemPage extends MultiEditorPage {
    
    ScheduleItemPage(String msg) {
        super(msg);
    }
    ScheduleItemPage(ScheduleItemClient client) {
        super(client);
    }
    
    public int getPublishRecurrenceOption() {
        return pubRecurOption;
    }
    public ContentItemEdits.DateProperty getScheduledPublishOnceDate() {
        return scheduledPublishOnceDate;
    }
    public ContentItemEdits.DateProperty.TimePickerProperty getScheduledPublishDailyTime() {
        return scheduledPublishDailyTime;
    }
    public int getScheduledPublishWeeklyDow() {
        return scheduledPublishWeeklyDow;
    }
    public ContentItemEdits.DateProperty.TimePickerProperty getScheduledPublishWeeklyTime() {
        return scheduledPublishWeeklyTime;
    }

    public int getExpireRecurrenceOption() {
        return expRecurOption;
    }
    public ContentItemEdits.DateProperty getScheduledExpireOnceDate() {
        return scheduledExpireOnceDate;
    }

    public String getPublishableName() {
        return publishableName;
    }

    public Date getLastPublishedDate() {
        return lastPublishedDate;
    }
    /**
     * A stored scheduler error takes priority. Without one, a null last publish date gives the
     * ScheduleNone text and any other date gives the success text.
     */
    public String getPublishingError() {
        String error;
    	if (publishingError != null) {
        	error = StringResource.get(publishingError.stringResourceKey);
    	}
    	else {
    		if(lastPublishedDate == null) {
    			error = StringResource.get("ScheduleNone");
                }
                else {
                    error = StringResource.get("ScheduleMessageSuccess");
                }
            }
    	return error;
    }
    
    public boolean isPublishExpired() {
    	return isPublishExpired;
    }

    /**
     * The select is named weeklyDow, the parameter ScheduleItemClient reads back with a default of
     * -1. Its onChange flags the weekly time picker position as changed.
     */
    public String getDayOfWeekHtml() {
        String name = "weeklyDow";
        int dow = scheduledPublishWeeklyDow;
        int position = ScheduleItemClient.SCHEDULE_PUBLISH_WEEKLY_TIME_POSITION;
        StringBuffer htmlBuf = new StringBuffer(500);
            htmlBuf.append("<select class='formPulldownText' name='").append(name).append("' onChange='setDatePickerChanged(").append(position).append(");' ").append(amEditing(0) ? "" : "disabled").append(">");
                // This blank first option has no value and is selected when no day is stored (dow
                // is -1).
                htmlBuf.append("<OPTION ");
                if(dow == -1) {
                    htmlBuf.append("selected ");
                }
                htmlBuf.append("></OPTION>");
            int startDay = Recurrence.Day.getFirstDayOfWeek(StringResource.getContextLocale());
            int i = startDay;
            // walk one full week starting at the locale's first day, wrapping past the last day
            do {
                    htmlBuf.append("<OPTION ");
                    // Only the option equal to the stored day is marked selected. A stored value
                    // outside the day range leaves every option unselected.
                    if(i == dow) {
                        htmlBuf.append("selected ");
                    }
                    htmlBuf.append("value=").append(i).append(">");
                    htmlBuf.append(Recurrence.Day.getLocalizedString(i));
                    htmlBuf.append("</OPTION>");
                if(i == Recurrence.Day.getMax()) {
                    i = Recurrence.Day.getMin();
                }
                else {
                    i++;
                }
            } while(i != startDay);
            htmlBuf.append("</SELECT>");
        
        
        return htmlBuf.toString();
    }   
    /**
     * ScheduleItemClient.updatePage copies the editor's values into these fields. A page built
     * from a message alone keeps these defaults.
     */
    int pubRecurOption = -1;
    ContentItemEdits.DateProperty scheduledPublishOnceDate = null;
    ContentItemEdits.DateProperty.TimePickerProperty scheduledPublishDailyTime = null;
    int scheduledPublishWeeklyDow = -1;
    ContentItemEdits.DateProperty.TimePickerProperty scheduledPublishWeeklyTime = null;

    int expRecurOption = -1;
    ContentItemEdits.DateProperty scheduledExpireOnceDate = null;
	
    String publishableName;	
    Date lastPublishedDate = null;
	ScheduleError publishingError = null;
	boolean isPublishExpired = false;
}
