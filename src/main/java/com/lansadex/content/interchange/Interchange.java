/*
 * Entry point for import, update and export of folder objects. Each call maps an integer format,
 * and for update and export the object's runtime type, to an importer, updater or exporter built
 * with the shared DataAccessHelper. The format-based methods give null when no handler matches.
 * The link generator set on this instance is passed to each navigator exporter when it is built,
 * so it must be set before exporting in that format. The static helpers for tracing, URL-style
 * escaping and date text do not use instance state.
 */
package com.lansadex.content.interchange;

import com.lansadex.content.ContentException;
import com.lansadex.content.StringResource;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.ContentType;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Folderable;
import com.lansadex.content.data.Template;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.util.DataAccessHelper;
import com.lansadex.content.data.util.DataEditor;
import com.lansadex.content.interchange.impl.Exporter;
import com.lansadex.content.interchange.impl.Importer;
import com.lansadex.content.interchange.impl.Updater;
import com.lansadex.content.interchange.impl.exports.EmbeddedXmlExporter;
import com.lansadex.content.interchange.impl.exports.NavigatorHtmlExporter;
import com.lansadex.content.interchange.impl.exports.PreviewHtmlExporter;
import com.lansadex.content.interchange.impl.exports.TemplateHtmlExporter;
import com.lansadex.content.interchange.impl.imports.ContentMarkupHtmlImporter;
import com.lansadex.content.interchange.impl.imports.TemplateHtmlImporter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
** Primary API for import/export operations.
**/
public class Interchange
{
	private static final Log LOG = LogFactory.getLog( Interchange.class );

//******************
//*** Attributes ***
//******************

	private DataAccessHelper helper;
	/**
	 * Stays null until setLinkGenerator is called; the navigator exporters receive whatever value
	 * it holds at the time they are built.
	 */
	private HtmlLinkGenerator linkGen;

//***************
//*** Methods ***
//***************

//***************************
//*** Construction Methods
//***************************

	public Interchange() throws DataException
	{
		// The helper is created with the label "Interchange" and shared by every handler this
		// instance builds.
		helper = new DataAccessHelper( "Interchange" );
	}

	public Interchange( DataAccessHelper helper )
	{
		this.helper = helper;
	}

//***************************
//*** Core API
//***************************

	public Folderable importObject( Folder destFolder, String name, int format, String data ) throws ContentException
	{
		// Only HTML_CONTENT_MARKUP and HTML_TEMPLATE give an importer; any other format gives null
		// here.
		Importer importer = getImporter( format );
		return importer.importObject( destFolder, name, format, data );
	}

	public void updateObject( Folderable destObject, int format, String data ) throws ContentException
	{
		Updater updater = getUpdater( destObject, format );
		// Checks the object out and edits it unless the caller already does.
		DataEditor editor = new DataEditor( destObject );

		// The try/finally makes editor.close() run even when the update throws.
		try
		{
			updater.updateObject( destObject, format, data );
		}
		finally
		{
			editor.close();
		}
	}

	public String exportObject( Folderable srcObject, int format ) throws ContentException
	{
		Exporter exporter = getExporter( srcObject, format );
		return exporter.exportObject( srcObject, format );
	}

	public void setLinkGenerator( HtmlLinkGenerator linkGen )
	{
		this.linkGen = linkGen;
	}

	public HtmlLinkGenerator getLinkGenerator()
	{
		return linkGen;
	}

//***************************
//*** Implementation Methods
//***************************

	protected Importer getImporter( int format )
	{
		Importer importer = null;

		switch( format )
		{
			// The same format code maps to the same class in getUpdater, so importing and updating
			// a format share one implementation.
			case Interchange.Format.HTML_CONTENT_MARKUP:
				importer = new ContentMarkupHtmlImporter( helper );
				break;
			case Interchange.Format.HTML_TEMPLATE:
				importer = new TemplateHtmlImporter( helper );
				break;
		}

		return importer;
	}

	protected Updater getUpdater( Folderable destObject, int format )
	{
		Updater updater = null;

		switch( format )
		{
			case Interchange.Format.HTML_CONTENT_MARKUP:
			{
				// A format matches only when the object has the fitting type; for example,
				// HTML_TEMPLATE on a ContentItem leaves updater null.
				if( destObject instanceof ContentItem )
				{
					updater = new ContentMarkupHtmlImporter( helper );
				}
				break;
			}
			case Interchange.Format.HTML_TEMPLATE:
			{
				if( destObject instanceof Template )
				{
					updater = new TemplateHtmlImporter( helper );
				}
				break;
			}
		}

		return updater;
	}

	protected Exporter getExporter( Folderable srcObject, int format )
	{
		Exporter exporter = null;

		switch( format )
		{
			// DEFAULT defers to getDefaultExporter, which picks by object type and always returns
			// an exporter.
			case Interchange.Format.DEFAULT:
			{
				exporter = getDefaultExporter( srcObject );
				break;
			}

			// HTML_TEMPLATE and HTML_PREVIEW need a Template or a ContentItem; HTML_NAVIGATOR and
			// XML_EMBEDDED accept any object. HTML_CONTENT_MARKUP and XML_STANDALONE fall through
			// and give null.
			case Interchange.Format.HTML_TEMPLATE:
			{
				if( srcObject instanceof Template )
				{
					exporter = new TemplateHtmlExporter( helper );
				}
				break;
			}

			case Interchange.Format.HTML_PREVIEW:
			{
				if( srcObject instanceof ContentItem )
				{
					exporter = new PreviewHtmlExporter( helper );
				}
				break;
			}

			case Interchange.Format.HTML_NAVIGATOR:
			{
				exporter = new NavigatorHtmlExporter( helper, linkGen );
				break;
			}

			case Interchange.Format.XML_EMBEDDED:
			{
				exporter = new EmbeddedXmlExporter( helper );
				break;
			}
		}

		return exporter;
	}

	protected Exporter getDefaultExporter( Folderable srcObject )
	{
		Exporter exporter = null;

		// Checks run in order and the first match wins. ContentType objects and every type not
		// listed get the navigator exporter.
		if( srcObject instanceof Template )
		{
			exporter = new TemplateHtmlExporter( helper );
		}
		else if( srcObject instanceof ContentType )
		{
			exporter = new NavigatorHtmlExporter( helper, linkGen );
		}
		else if( srcObject instanceof ContentItem )
		{
			exporter = new PreviewHtmlExporter( helper );
		}
		else
		{
			exporter = new NavigatorHtmlExporter( helper, linkGen );
		}

		return exporter;
	}

//*****************
//*** Constants ***
//*****************

	public static final class Format
	{
		public static final int DEFAULT = 0;

		public static final int HTML_CONTENT_MARKUP = 1;
		public static final int HTML_TEMPLATE = 2;
		public static final int HTML_PREVIEW = 3;
		public static final int HTML_NAVIGATOR = 4;

		public static final int XML_STANDALONE = 5;
		public static final int XML_EMBEDDED = 6;
		
		/**
		 * Looks up the text by key, so format 2 reads key "InterchangeDataFormat2".
		 */
		public static String toString( int format )
		{
			return StringResource.get( "InterchangeDataFormat" + format );
		}
	}

//**********************
//*** Debugging Support
//**********************

	public static void trace( String message )
	{
		// The guard means the message is passed on only when debug logging is on.
		if ( LOG.isDebugEnabled() )
		{
			LOG.debug( message );
		}
	}

	/**
	 * Every character in this set is below 0x80, so each one becomes a two-digit code.
	 */
	public static final String ESCAPE_CHARS = " \"#%<>;?:@&=+";

	public static String escape( String text )
	{
		if ( text == null ) { return ""; }
		
		int length = text.length();
		StringBuffer buffer = new StringBuffer( length );

		for( int i = 0; i < length; i++ )
		{
			char ch = text.charAt( i );
			// A character outside ESCAPE_CHARS is copied as is; one inside becomes "%" plus its
			// hex code. For example '#' is 0x23 and gives "%23", and a space gives "%20".
			if( ESCAPE_CHARS.indexOf( ch ) == -1 )
			{
				buffer.append( ch );
			}
			else
			{
				buffer.append( '%' );
				String value = Integer.toHexString( ch );
				// Pads by hex length: one digit gets a leading '0', three digits get "u0" and four
				// get "u", so 0x41A would read "%u041A".
				switch( value.length() )
				{
					case 1:
					{
						buffer.append( '0' );
						break;
					}
					case 3:
					{
						buffer.append( "u0" );
						break;
					}
					case 4:
					{
						buffer.append( 'u' );
						break;
					}
				}

				buffer.append( value );
			}
		}

		return buffer.toString();
	}

	public static String simpleDateFormat( Date localDate )
	{
		// hh is the 12-hour clock and a adds the AM/PM marker, so both are needed for times to
		// read right.
		final String SIMPLE_DATE_FORMAT = "MM/dd/yyyy hh:mm:ss a";

	  	DateFormat simpleFormatter = new SimpleDateFormat( SIMPLE_DATE_FORMAT );

		// A null date is replaced by the epoch, so the result is never empty; it is printed in the
		// default time zone.
		if( localDate == null )
		{
			localDate = new Date( 0 );
		}

		return( simpleFormatter.format( localDate ));
	}
	
}
