/*
 * Collects info, warning and error messages in the order they were logged and renders them as
 * plain text or as an HTML page. Each message is stamped with the time it was logged. The HTML
 * page is built from the navigator exporter's page start, one entry per message and its page end.
 * Severity names and the time format come from shared resources.
 */
package com.lansadex.content.interchange;

import com.lansadex.content.ContentSystem;
import com.lansadex.content.StringResource;
import com.lansadex.content.interchange.impl.exports.NavigatorHtmlExporter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
** Collects messages and outputs HTML.
**/
public class OperationLog
{

//******************
//*** Attributes ***
//******************

	private ArrayList messageList = new ArrayList();

//***************************
//*** Public Interface
//***************************

	public void logInfo( String text )
	{
		Message msg = new Message( Severity.INFO, text );
		messageList.add( msg );
	}

	public void logWarning( String text )
	{
		Message msg = new Message( Severity.WARNING, text );
		messageList.add( msg );
	}

	public void logError( String text )
	{
		Message msg = new Message( Severity.ERROR, text );
		messageList.add( msg );
	}

	public List getMessageList()
	{
		// Returns the live list, so changes made by the caller show in later output.
		return messageList;
	}

//**************
//*** String ***
//**************

	public String toString()
	{
		// Each message adds one line ending in "\n"; an empty log gives "".
		String logText = new String();

		Iterator logIter = messageList.iterator();
		while( logIter.hasNext() )
		{
			Message msg = ( Message )logIter.next();
			logText = logText + msg.toString() + "\n";
		}

		return logText;
	}

//************
//*** HTML ***
//************

	public String toHtml( String name, String path )
	{
		String title = "Import/Export Operation Log";
		String html = NavigatorHtmlExporter.getHtmlStart( title, path );

		Iterator logIter = messageList.iterator();
		while( logIter.hasNext() )
		{
			Message msg = ( Message )logIter.next();
			// Each entry's label is the time stamp plus the severity name, and its body is the
			// message text.
			html += NavigatorHtmlExporter.getGenericEntryHtml( 
					formatTimeStamp( msg.time ) 
					+ " " + Severity.toString( msg.severity ), 
					msg.text, false );
		}

		html += NavigatorHtmlExporter.getHtmlEnd();

		return html;
	}

	public static String formatTimeStamp( Date time )
    {
    	// A new formatter is built on each call, so no formatter instance is shared between calls.
    	final SimpleDateFormat stdFormat = new SimpleDateFormat( ContentSystem.timeStampFormat );
    	String timeString = stdFormat.format( time );

    	return timeString;
    }


//***************
//*** Message ***
//***************

	public class Message
	{
		public Date time;
		public int severity;
		public String text;

		/**
		 * Stamps the message with the current time. Message is an inner class, so each instance
		 * needs an enclosing OperationLog.
		 */
		public Message( int severity, String text )
		{
			this( new Date(), severity, text );
		}

		public Message( Date time, int severity, String text )
		{
			this.time = time;
			this.severity = severity;
			this.text = text;
		}

		public String toString()
		{
			return (formatTimeStamp( time )) + " " + Severity.toString( severity ) + ": " + text;
		}
	}

//****************
//*** Constants ***
//****************

	public static final class Severity
	{
		public static final int INFO = 0;
		public static final int WARNING = 1;
		public static final int ERROR = 2;
		
		public static String toString( int severity )
		{
			// Looks up the name by key; for example, ERROR (2) reads key
			// "InterchangeLogSeverity2".
			return StringResource.get( "InterchangeLogSeverity" + severity );
		}
	}

}
