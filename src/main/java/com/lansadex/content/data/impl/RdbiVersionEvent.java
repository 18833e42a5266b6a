/*
 * Wraps a stored version-event row as a VersionEvent. The static get factory picks the concrete
 * subclass from the row's type code, and the shared getters read straight from that row.
 * Subclasses store events through the static insert helper and later rebuild display text from the
 * stored description, which carries values inside simple start and end tags. A value written with
 * formatString or formatDate must be read back with parseString or parseDate under the same tag
 * name.
 */
package com.lansadex.content.data.impl;

import com.lansadex.content.ContentSystem;
import com.lansadex.content.data.AccountUser;
import com.lansadex.content.data.Version;
import com.lansadex.content.data.VersionEvent;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.rdbms.DbAccountUser;
import com.lansadex.content.rdbms.DbDirectoryItem;
import com.lansadex.content.rdbms.DbVersionEvent;
import com.lansadex.content.rdbms.RdbmsApi;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

public abstract class RdbiVersionEvent implements VersionEvent
{
	/**
	 * Maps each of the nine known type codes to its subclass; any other code throws
	 * IllegalArgumentException, so callers never receive null.
	 */
	public static RdbiVersionEvent get(RdbiVersion version, DbVersionEvent dbEvent)
	{
		switch (dbEvent.type)
		{
			case VersionEvent.Types.PUBLISH:
				return new RdbiPublishedEvent(version, dbEvent);
			case VersionEvent.Types.WORKFLOW:
				return new RdbiWorkflowAssignedEvent(version, dbEvent);
			case VersionEvent.Types.DUEDATE:
				return new RdbiWorkflowDueDateEvent(version, dbEvent);
			case VersionEvent.Types.EXPIRE:
				return new RdbiExpiredEvent(version, dbEvent);
			case VersionEvent.Types.UNEXPIRE:
				return new RdbiUnexpiredEvent(version, dbEvent);
			case VersionEvent.Types.PUBLISH_TO_DIRECTORY:
				return new RdbiPublishedToDirectoryEvent(version, dbEvent);
			case VersionEvent.Types.WORKFLOW_DELETED:
				return new RdbiWorkflowDeletedEvent(version, dbEvent);
			case VersionEvent.Types.WORKFLOW_SUBMITTED:
				return new RdbiWorkflowSubmittedEvent(version, dbEvent);
			case VersionEvent.Types.WORKFLOW_COMPLETED:
				return new RdbiWorkflowCompletedEvent(version, dbEvent);
			default:
				throw new IllegalArgumentException("Invalid event type: "+dbEvent.type);
		}
	}

	/**
	 * The backing row; every getter and each subclass's description reads from it, and being final
	 * it stays the same row for the object's life.
	 */
	protected final RdbiVersion version;
	protected final DbVersionEvent dbEvent;
	
	protected RdbiVersionEvent(RdbiVersion version, DbVersionEvent dbEvent)
	{
		this.version = version;
		this.dbEvent = dbEvent;
	}

	/**
	 * Gets the version on which this event occurred.
	 */
	public Version getVersion()
	{
        return version;
    }
    
    /**
     * Gets the sequence number of this event, which
     * establishes relative order of events within a single version.
     */
    public int getSequenceNumber()
    {
        return dbEvent.sequenceNumber;
    }
	
    /**
     * Gets the type of the event.
     */
    public int getType()
    {
        return dbEvent.type;
    }
	
    /**
     * Gets the date of the event.
     */
    public Date getDate()
    {
    	return dbEvent.date;
    }  
    
    /**
     * Returns the account associated with this event, or null
     * if it cannot be determined. 
     */
    public AccountUser getUser() throws DataException
    {
    	// A user id of -1 marks an event with no recorded account, so null is returned without a
    	// lookup.
    	if(dbEvent.userId == -1)
    		return null;
        return RdbiAccountUser.get((OwningSite)version.getSite(), dbEvent.userId);
    }
	
    /**
     * Uses the content system's locale, or the JVM default when none is set; inserts use it so
     * stored text and dates are written in one known locale.
     */
    protected static Locale getLocale()
    {
    	Locale locale = ContentSystem.getLocale();
    	if(locale == null)
    		locale = Locale.getDefault();
    	return locale;
    }
    
    /**
     * A null value becomes an empty element, e.g. formatString("stage", null) gives
     * <stage></stage>, which parseString reads back as an empty string.
     */
    protected static String formatString(String tag, String value)
    {
		if(value == null)
			value = "";
		String start = "<"+tag+">";
		String end = "</"+tag+">";
    	return start+value+end;
    }
    
    /**
     * Returns the text between the first opening tag and the first closing tag; when the closing
     * tag is absent indexOf gives -1 and substring throws, which the getDescription methods catch.
     */
    protected static String parseString(String tag, String content)
    {
		String start = "<"+tag+">";
		String end = "</"+tag+">";
		return content.substring(content.indexOf(start)+start.length(), content.indexOf(end));
    }
    
    /**
     * Stores the SHORT date-time text together with the locale it was formatted in, so parseDate
     * can rebuild the same formatter, e.g.
     * <due><value>…</value><locale><language>en</language><country>US</country><variant></variant></locale></due>;
     * a null date leaves the element empty.
     */
    protected static String formatDate(String tag, Date date)
    {
		Locale locale = getLocale();
		
		String value;
		if(date == null)
			value = "";
		else {
			DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale);
			value = format.format(date);
			value = "<value>"+value+"</value>"+
				"<locale>"+
				"<language>"+locale.getLanguage()+"</language>"+
				"<country>"+locale.getCountry()+"</country>"+
				"<variant>"+(locale.getVariant() == null ? "" : locale.getVariant())+"</variant>"+
				"</locale>";
		}

		String start = "<"+tag+">";
		String end = "</"+tag+">";
    	return start+value+end;
    }
    
    protected static Date parseDate(String tag, String content) throws ParseException
    {
		String start = "<"+tag+">";
		String end = "</"+tag+">";
		String dateString = content.substring(content.indexOf(start)+start.length(), content.indexOf(end));
		// An empty element is what formatDate writes for a null date.
		if(dateString.length() == 0)
			return null;
			
		String value = dateString.substring(dateString.indexOf("<value>")+"<value>".length(), dateString.indexOf("</value>"));
		
		String localeString = dateString.substring(dateString.indexOf("<locale>")+"<locale>".length(), dateString.indexOf("</locale>"));
		String language = localeString.substring(localeString.indexOf("<language>")+"<language>".length(), localeString.indexOf("</language>"));
		String country = localeString.substring(localeString.indexOf("<country>")+"<country>".length(), localeString.indexOf("</country>"));
		String variant = localeString.substring(localeString.indexOf("<variant>")+"<variant>".length(), localeString.indexOf("</variant>"));

		Locale locale;
		if(variant.length() == 0)
			locale = new Locale(language, country);
		else
			locale = new Locale(language, country, variant);
		
		// The parsed date is only as precise as the SHORT pattern it was written with.
		DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale);
		return format.parse(value);
    }
    
    /**
     * Builds a new event row from the type, description, item and user and hands it to the
     * version-event table.
     */
    protected static void insert(RdbmsApi rdbmsApi, int type, String description, DbDirectoryItem dbItem, DbAccountUser dbUser) throws DataException
    {
		DbVersionEvent dbEvent = new DbVersionEvent(type, description, dbItem, dbUser);
		rdbmsApi.getVersionEvents().insert(dbEvent);
    }
}
