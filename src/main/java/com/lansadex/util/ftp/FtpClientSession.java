/*
 * Wraps an Apache Commons Net FTPClient in a session that connects, logs in, and transfers, lists,
 * deletes and creates remote files and directories. Host, port and credentials come from the
 * constructor or setters, while VMS-style path handling, passive mode and protocol logging are
 * read from ContentSystem boolean properties at construction. connect must be called before the
 * other remote methods. Most of these disconnect the client when an IOException escapes and
 * rethrow it, so connect is needed again after such a failure.
 */
package com.lansadex.util.ftp;

import org.apache.commons.net.PrintCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import com.lansadex.content.ContentSystem;
import com.lansadex.content.util.file.FileUtilities;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.UnknownHostException;

public class FtpClientSession
{

	public FtpClientSession( String server, int port, String user, String password )
	{
		m_server = server;
		// A port of zero or below falls back to 21, the standard FTP control port, so new
		// FtpClientSession(host, -1, u, p) connects to 21.
		if ( port > 0 )
			m_port = port;
		else m_port = 21;
		m_user = user;
		m_password = password;
		
		m_ftpClient = new FTPClient();
		
		// These flags are read only here, so changing the properties later has no effect on an
		// existing session.
		m_vmsCompatible = ContentSystem.getBoolProperty("VmsFtp", false);
		
		m_passive = ContentSystem.getBoolProperty("PassiveFtp", false);
		
		m_debug = ContentSystem.getBoolProperty("FtpDebug", false);
		
		// Debug mode echoes each FTP command and reply to standard output.
		if ( m_debug )
                    m_ftpClient.addProtocolCommandListener( new PrintCommandListener( new PrintWriter( System.out ) ) );
	}

	public FtpClientSession()
	{
		this("localhost", 21, "anonymous", "anonymous");
	}

	/**
	 * Returns the login result, so false means the server accepted the connection but rejected the
	 * credentials; a negative greeting makes checkReply disconnect and throw instead.
	 */
	public boolean connect()
		throws IOException, UnknownHostException
	{
		boolean result = false;
		try
		{
			m_ftpClient.connect( m_server, m_port );
			// Checking the greeting first stops credentials being sent to a server that refused
			// the connection.
			checkReply();
			
			result = m_ftpClient.login( m_user, m_password );
			// Passive mode is set after login so that it applies to the data connections of later
			// transfers.
			if ( m_passive )
                            m_ftpClient.enterLocalPassiveMode();
		}
		catch ( IOException e )
		{
			// Any failure, including one thrown by checkReply after it already disconnected,
			// leaves the client disconnected before rethrowing.
			if ( m_ftpClient.isConnected() )
                            m_ftpClient.disconnect();
			throw e;
		}
		return result;
	}
	
	/**
	 * Returns whether the server accepted the logout; the finally block still closes the
	 * connection if logout or the first disconnect threw.
	 */
	public boolean disconnect()
		throws IOException
	{
		boolean result = false;
		try
		{
			result = m_ftpClient.logout();
			m_ftpClient.disconnect();
		}
		finally
		{
			if ( m_ftpClient.isConnected() )
                            m_ftpClient.disconnect();
		}
		return result;
	}
	
	/**
	 * Argument order is local then remote, the reverse of the stream overload; the opened file is
	 * closed by put(String, InputStream).
	 */
	public boolean put( String localFile, String remoteFile )
		throws IOException
	{
		boolean result = false;
		FileInputStream fileInput = new FileInputStream( localFile );
		result = put( remoteFile, fileInput );
		return result;
	}
	
	/**
	 * Creates or truncates localFile before the transfer, so a failed retrieval can leave an empty
	 * or partial local file; unlike the stream overload it neither sets the file type nor
	 * disconnects on failure.
	 */
	public boolean get( String remoteFile, String localFile )
		throws IOException
	{
		boolean result = false;
		FileOutputStream fileOutput = new FileOutputStream( localFile );
		try
		{
			result = m_ftpClient.retrieveFile( remoteFile, fileOutput );
		}
		finally
		{
			fileOutput.close();
		}
		return result;
	}
	
	/**
	 * Closes fileData in every case, so the caller hands over the stream; false means the server
	 * refused the store without an IOException.
	 */
	public boolean put( String remoteFile, InputStream fileData )
		throws IOException
	{
		boolean result = false;
		try
		{
			// The file type is set on each transfer from m_binaryTransfer, which defaults to false
			// and so to ASCII.
			m_ftpClient.setFileType( m_binaryTransfer ? FTP.BINARY_FILE_TYPE : FTP.ASCII_FILE_TYPE );
			result = m_ftpClient.storeFile( remoteFile, fileData );
		}
		catch ( IOException e )
		{
			if ( m_ftpClient.isConnected() )
                            m_ftpClient.disconnect();
			throw e;
		}
		finally
		{
			fileData.close();
		}
		return result;
	}
	
	/**
	 * Same contract as put(String, InputStream), but the server appends the data to the remote
	 * file.
	 */
	public boolean append( String remoteFile, InputStream fileData )
		throws IOException
	{
		boolean result = false;
		try
		{
			m_ftpClient.setFileType( m_binaryTransfer ? FTP.BINARY_FILE_TYPE : FTP.ASCII_FILE_TYPE );
			result = m_ftpClient.appendFile( remoteFile, fileData );
		}
		catch ( IOException e )
		{
			if ( m_ftpClient.isConnected() )
                            m_ftpClient.disconnect();
			throw e;
		}
		finally
		{
			fileData.close();
		}
		return result;
	}
	
	/**
	 * Closes the caller's output stream even on success, so it cannot be written to afterwards.
	 */
	public boolean get( String remoteFile, OutputStream fileData )
		throws IOException
	{
		boolean result = false;
		try
		{
			m_ftpClient.setFileType( m_binaryTransfer ? FTP.BINARY_FILE_TYPE : FTP.ASCII_FILE_TYPE );
			result = m_ftpClient.retrieveFile( remoteFile, fileData );
		}
		catch ( IOException e )
		{
			if ( m_ftpClient.isConnected() )
                            m_ftpClient.disconnect();
			throw e;
		}
		finally
		{
			fileData.close();
		}
		return result;
	}
	
	public boolean removeFile( String remoteFile )
		throws IOException
	{
		boolean result = false;
		try
		{
			// In VMS mode the session changes into the file's directory and deletes by bare name,
			// leaving that directory as the working directory afterwards.
			if ( m_vmsCompatible )
			{
				String dir = FileUtilities.getDirectoryFromPath( remoteFile );
				String file = FileUtilities.getFileFromPath( remoteFile );
				if ( !dir.equals("") )
                                    changeDir( dir );
				result = m_ftpClient.deleteFile( file );
			}
			else result = m_ftpClient.deleteFile( remoteFile );
		}
		catch ( IOException e )
		{
			if ( m_ftpClient.isConnected() )
                            m_ftpClient.disconnect();
			throw e;
		}
		return result;
	}

	public boolean removeDir( String remoteDir )
		throws IOException
	{
		boolean result = false;
		try
		{
			if ( m_vmsCompatible )
			{
				// A trailing separator makes the path parse as a directory; the parent becomes the
				// working directory and only the last path element is removed.
				remoteDir = FileUtilities.addSeparator( remoteDir );
				
				String parentDir = FileUtilities.getParentDirectoryFromPath( remoteDir );
				String[] dirArray = FileUtilities.arrayFromDirPath( remoteDir );
				String subDir = dirArray[dirArray.length-1];
				
				if ( !parentDir.equals("") )
                                    changeDir( parentDir );
				
				result = m_ftpClient.removeDirectory( subDir );
			}
			else result = m_ftpClient.removeDirectory( remoteDir );
		}
		catch ( IOException e )
		{
			if ( m_ftpClient.isConnected() )
                            m_ftpClient.disconnect();
			throw e;
		}
		return result;
	}

	public boolean makeDir( String remoteDir )
		throws IOException
	{
		boolean result = false;
		try
		{
			if ( m_vmsCompatible )
			{
				// As in removeDir, the directory is created from its parent using only the last
				// path element.
				remoteDir = FileUtilities.addSeparator( remoteDir );
				
				String parentDir = FileUtilities.getParentDirectoryFromPath( remoteDir );
				String[] dirArray = FileUtilities.arrayFromDirPath( remoteDir );
				String subDir = dirArray[dirArray.length-1];
				
				if ( !parentDir.equals("") )
                                    changeDir( parentDir );
				
				result = m_ftpClient.makeDirectory( subDir );
			}
			else result = m_ftpClient.makeDirectory( remoteDir );
		}
		catch ( IOException e )
		{
			if ( m_ftpClient.isConnected() )
                            m_ftpClient.disconnect();
			throw e;
		}
		return result;
	}

	public boolean changeDir( String remoteDir )
		throws IOException
	{
		boolean result = false;
		try
		{
			result = m_ftpClient.changeWorkingDirectory( remoteDir );
		}
		catch ( IOException e )
		{
			if ( m_ftpClient.isConnected() )
                            m_ftpClient.disconnect();
			throw e;
		}
		
		return result;
	}

	public boolean changeToParentDir()
		throws IOException
	{
		boolean result = false;
		try
		{
			result = m_ftpClient.changeToParentDirectory();
		}
		catch ( IOException e )
		{
			if ( m_ftpClient.isConnected() )
                            m_ftpClient.disconnect();
			throw e;
		}
		
		return result;
	}

	public String getReply()
	{
		return m_ftpClient.getReplyString();
	}
	
	/**
	 * Takes effect on the next stream transfer.
	 */
	public void setBinaryTransfer( boolean binary )
	{
		m_binaryTransfer = binary;
	}
	
	/**
	 * Server, user and password changes apply only at the next connect call.
	 */
	public void setServer( String server )
	{
		m_server = server;
	}
	
	public String getServer()
	{
		return m_server;
	}
	
	public void setUser( String user)
	{
		m_user = user;
	}
	
	public String getUser()
	{
		return m_user;
	}
	
	public void setPassword( String password )
	{
		m_password = password;
	}
	
	public String getPassword()
	{
		return m_password;
	}
	
	/**
	 * A remote path counts as existing when listing it returns at least one entry; VMS mode lists
	 * the bare name after changing into its directory.
	 */
	public boolean exists( String remoteFile )
			throws IOException
	{
		boolean result = false;
		try
		{
			if ( m_vmsCompatible )
			{
				String dir = FileUtilities.getDirectoryFromPath( remoteFile );
				String file = FileUtilities.getFileFromPath( remoteFile );
			
				if ( !dir.equals("") )
                                    changeDir( dir );
				result =  m_ftpClient.listFiles( file ).length > 0;
			}
			else result =  m_ftpClient.listFiles( remoteFile ).length > 0;
		}
		catch ( IOException e )
		{
			if ( m_ftpClient.isConnected() )
                            m_ftpClient.disconnect();
			throw e;
		}
		
		return result;
	}
	
	/**
	 * Any reply outside the 2xx positive-completion range disconnects and throws with the server's
	 * reply text as the message.
	 */
	private void checkReply()
		throws IOException
	{
		int reply = m_ftpClient.getReplyCode();
		if(!FTPReply.isPositiveCompletion(reply)) 
                {
                    m_ftpClient.disconnect();
                    throw new IOException( m_ftpClient.getReplyString() );
                }
	}
	
	/**
	 * One client serves the whole session and is reused across connect and disconnect calls.
	 */
	private FTPClient m_ftpClient;
	private String m_server;
	private int m_port;
	private String m_user;
	private String m_password;
	private boolean m_binaryTransfer;
	private boolean m_vmsCompatible;
	private boolean m_passive;
	private boolean m_debug;
	
}
