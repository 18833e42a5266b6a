package com.lansadex.util.http;

import com.lansadex.util.logger.Logger;
import com.lansadex.util.logger.UninitializedException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * A <code>HttpLogger</code> allows custom logging information to be
 * written to a file.
 *
 */
public class HttpLogger implements Logger
{
	/** Name of the log file. */
	String fileName = null; 
	
	/** Actual log file. */
	File file = null;
	
	/** Output stream to the log file. */
	FileWriter out = null;
	
	/** String buffer. */
	StringBuffer buffer = new StringBuffer();
	
	/** Size of the logging file. */
	long size = 0;
	
	/** The frequency to check the size of the log file. */
	int checkFrequency = 10;
	
	/** Number of times an object has logged information */
	int checkCount = 0;
	
	/** The frequency to write to the log file. */
	int writeFrequency = 1;
	
	/** Number of times and object has been written to the log file. */
	int writeCount = 0;
	
	/** The maximum size of the log file. */
	long maxSize = 1024 * 100;
	
	/** Whether logging is enabled. */
	boolean loggingEnabled = true;
	
	/** Whether the log should be cleared. */
	boolean clearLog = true;	
//	-------------------------------------------------------------------------
	/**
	 * Construct a <code>HttpLogger</code>.
	 */
	public HttpLogger()
	{
	}
//	-------------------------------------------------------------------------
	/**
	 * Construct a <code>HttpLogger</code> object 
	 * with the given file name of a logging file.
	 * 
	 * @param fileName the name of the logging file.
	 */
	public HttpLogger( String fileName )
	{
		this.fileName = fileName;
		file = new File( fileName );
		// File.length() returns 0 for a missing file, so size starts at 0 then; it is not updated
		// by later writes.
		size = file.length();
	}	
//	-------------------------------------------------------------------------
	/**
	 * Open the current log file. If the clear flag is true 
	 * the log file is cleared first. Then an
	 * output stream is opened.
	 * 
	 * @throws UninitializedException if the file or name of the file
	 *		 has not been specified.
     * @throws IOException if a read/write error occurs.
	 */
	public void openLog() 
		throws UninitializedException, IOException
	{
		if ( file == null || fileName == null || fileName.equals("") )
		{
			throw new UninitializedException();
		} 
		else 
		{
			// Clearing first deletes the file, so the FileWriter below starts from an empty file.
			if ( clearLog )
			{
				clearLog();
			}
			// The FileWriter appends, so existing content is kept when clearLog is false.
			out = new FileWriter( file, true );
		}
	}
//	-------------------------------------------------------------------------
	/**
	 * Closes the current log file.
	 */
	public void closeLog()
	{
		try
		{	
			if ( out != null )
			{
				out.close();
				out = null;
			}		
		}
		catch( IOException ex )
		{
			ex.printStackTrace();
		}
	}
//	-------------------------------------------------------------------------
	/**
	 * Clears the current log file.
	 */
	public void clearLog()
	{
		// The writer must be closed before delete, since some platforms refuse to delete an open
		// file.
		closeLog();
		if ( file != null )
		{
			if ( !file.delete() )
			{
				TRACE("Failed to delete file");
			}
		}
	}
//	-------------------------------------------------------------------------
	/**
	 * Writes the given string to the log file. Once more writes than the
	 * check frequency have been made and the file exceeds the maximum size,
	 * the log file is cleared and reopened.
	 * 
	 * @param newInfo The information to write to the log file.
	 * @throws UninitializedException if the file or name of the file
	 *		 has not been specified.
     * @throws IOException if a read/write error occurs.
	 */
	public void write( String newInfo )
		throws UninitializedException, IOException
	{
		if ( !loggingEnabled )
		{
			return;
		}
		// The count is never reset, so once it passes checkFrequency the size is checked on every
		// later write.
		checkCount++;
	
		if ( file == null || fileName == null || fileName.equals("") )
		{
			throw new UninitializedException();
		} 
		else 
		{
			isOpen();
			// When closed, each write opens an appending FileWriter and closes it again, so
			// earlier strings are kept.
			if ( !isOpen() )
			{
				out = new FileWriter( file, true );
				out.write( newInfo );
				out.close();
				out = null;
			}
			else
			{
				out.write( newInfo );
				out.flush();
			}
			
			// A maxSize of -1 turns off clearing; the size read here is the file's current length,
			// not the cached size field.
			if ( checkCount > checkFrequency && file.length() > maxSize && maxSize != -1 )
			{
				clearLog();
				// Reopening leaves the logger open, so later writes append through the flushed
				// writer instead of truncating.
				openLog();
			}	
		}
	}
//	-------------------------------------------------------------------------
	/**
	 * Turns the logging ability on.
	 */
	public void enableLogging()
	{
		loggingEnabled = true;
	}
//	-------------------------------------------------------------------------
	/**
	 * Turns the logging ability off.
	 */
	public void disableLogging()
	{
		loggingEnabled = false;
	}
//	-------------------------------------------------------------------------
	/**
	 * Is the logging ability enabled.
	 * 
	 * @return true if the logging ability is enabled, false otherwise.
	 */
	public boolean isLoggingEnabled()
	{
		return loggingEnabled;
	}
//	-------------------------------------------------------------------------
	/**
	 * Determines if the log file is open.
	 * 
	 * @return true if the log file is open, false otherwise.
	 */
	public boolean isOpen()
	{
		return out != null;
	}
//	-------------------------------------------------------------------------
	/**
	 * Set the name of the log file to the given file name.
	 * 
	 * @param fileName the name of the log file.
	 */
	public void setLogFile( String fileName)
	{
		boolean wasOpen = false;
		try
		{
			if ( out != null )
			{
				out.close();
				wasOpen = true;
			}
			this.fileName = fileName;
			file = new File( fileName );
			size = file.length();
			if ( wasOpen )
			{
				// A new FileWriter truncates the new file; if closing the old writer fails, the
				// name and file are left unchanged.
				out = new FileWriter( file );
			}
		}
		catch( IOException ex )
		{
			ex.printStackTrace();
		}
	}
//	-------------------------------------------------------------------------
	/**
	 * Get the name of the log file.
	 * 
	 * @return a string containing the name of the log file.
	 */
	public String getLogFile()
	{
		return fileName;
	}
//	-------------------------------------------------------------------------
	/**
	 * Get the size of the log file.
	 * 
	 * @return the size of the log file.
	 */
	public long getSize()
	{
		return size;
	}
//	-------------------------------------------------------------------------
	/**
	 * Flush the output stream to the log file. 
	 */
	public void flush()
	{
		try
		{
			if ( out != null )
			{
				out.flush();
			}
		}
		catch( IOException ex )
		{
			ex.printStackTrace();
		}
	}
//	-------------------------------------------------------------------------
	/**
	 * Set the maximum size of the log file before the file is cleared.
	 * 
	 * @param size the maximum size of the log file.
	 */
	public void setMaxSize( long size )
	{
		maxSize = size;
	}
//	-------------------------------------------------------------------------
	/**
	 * Get the maximum size of the log file. Once the size 
	 * is reached the log file is cleared.
	 * 
	 * @return a long value representing the maximum size of the log file.
	 */
	public long getMaxSize()
	{
		return maxSize;
	}
//	-------------------------------------------------------------------------
	/**
	 * Set the flag for clearing the log file when it is opened.
	 * 
	 * @param clear if true the log file is cleared when it is opened.
	 */
	public void setClearLog( boolean clear )
	{
		clearLog = clear;
	}
//	-------------------------------------------------------------------------
	/**
	 * Get the flag for clearing the log file when it is opened.
	 * 
	 * @return the flag for clearing the log file when it is opened.
	 */
	public boolean getClearLog()
	{
		return clearLog;
	}
//	-------------------------------------------------------------------------
	/**
	 * Set the frequency for checking the size of the log file. The
	 * size is check by the number of times write has been called.
	 * 
	 * @param check the number of times <code>write</code> is called 
	 *		before the log file size is checked.
	 */
	public void setCheckSizeFrequency( int check )
	{
		checkFrequency = check;
	}
//	-------------------------------------------------------------------------
	/**
	 * Get the number of times a write to the log file must be made before
	 * the log file size is checked.
	 * 
	 * @return the number of times a write has to be made before the log file
	 *		size is checked.
	 */
	public int getCheckSizeFrequency()
	{
		return checkFrequency;
	}
//	-------------------------------------------------------------------------
	/**
	 * Set the frequency for writing to the log file.
	 * 
	 * @param writes the write frequency. 
	 */
	public void setWriteFrequency( int writes )
	{
		writeFrequency = writes;
	}
//	-------------------------------------------------------------------------
	/**
	 * Get the frequency for writing to the log file.
	 * 
	 * @return the write frequency.
	 */
	public int getWriteFrequency()
	{
		return writeFrequency;
	}
//	-------------------------------------------------------------------------
	/**
	 * String representation of this object for debugging purposes.
	 */
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		
		buf.append( "[HttpLogger: \r\n" );
		buf.append( "  File name:   " + fileName + "\r\n" );
		buf.append( "  File size:   " + size + "\r\n" );
		buf.append( "  Check Freq:  " + checkFrequency + "\r\n" );
		buf.append( "  Check count: " + checkCount + "\r\n" );
		buf.append( "  Write Freq:  " + writeFrequency + "\r\n" );
		buf.append( "  Write count: " + writeCount + "\r\n" );
		buf.append( "  Max size:    " + maxSize + "\r\n" );
		buf.append( "  Logging:     " + (loggingEnabled ? "Enabled" : "Disabled") + "\r\n" );
		buf.append( "  ClearLog:    " + (clearLog ? "Clear" : "Append") + "\r\n" );
		buf.append( "]\r\n" );
		
		return buf.toString();		
	}
//	-------------------------------------------------------------------------
	/**
	 * Print a description of this object to standard out.
	 */
	public void dump()
	{
		TRACE(toString());
	}	
//	-------------------------------------------------------------------------
	/**
	 * Print a string to standard out.
	 */
	static void TRACE( String s )
	{
		System.out.println( s );
	}
//	-------------------------------------------------------------------------
}
