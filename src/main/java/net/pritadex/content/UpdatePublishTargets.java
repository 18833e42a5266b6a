package net.pritadex.content;

import com.lansadex.content.data.AttributeKey;
import com.lansadex.content.data.impl.RdbiPublishingTarget;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.pritadex.utility.Configuration;

public class UpdatePublishTargets 
{
	public static void main(String[] args)
	{
		// Get the database connection
		Connection connection = Configuration.getConnection();
		
		// If the connection is null, we should stop here
		if(connection == null)
		{
			System.out.println("Unable to connect to database. Exiting.");
			return;
		}
		
		// Pull out the configurables
		int directoryId = Integer.parseInt(Configuration.getString("directoryId"));
		// Any value other than "true" (case-insensitive), including null, turns debug off, and
		// updates are then written.
		boolean debug = Boolean.parseBoolean(Configuration.getString("debug"));
		String newPublishTarget = Configuration.getString("publishTarget");
		
		System.out.println("Updating publish targets for directory ID: " + directoryId);
		System.out.println();
		
		if(debug) System.out.println("** DEBUG MODE ON ** Nothing will be updated.");
		else System.out.println("** DEBUG MODE OFF ** This is happening for real.");
		System.out.println();
		
		// Go do some work!
		updatePublishTarget(connection, directoryId, newPublishTarget, debug);
	}
	
	public static void updatePublishTarget(Connection connection, int directoryId, String newPublishTarget, boolean debug)
	{
		try
		{
			PreparedStatement psDirectory = null;
			// A directoryId of 0 or less selects every ITEMTYPE=0 row instead of a single one.
			if(directoryId > 0)
			{
				psDirectory = connection.prepareStatement("SELECT * FROM PCSDIRECTORY WHERE ITEMTYPE=0 AND DIRECTORYID=?");
				psDirectory.setInt(1, directoryId);
			}
			else
			{			
				psDirectory = connection.prepareStatement("SELECT * FROM PCSDIRECTORY WHERE ITEMTYPE=0");
			}
			ResultSet rs = psDirectory.executeQuery();

			while(rs.next())
			{
				// Get the directory info
				String itemName = rs.getString("ITEMNAME");
				int size = rs.getInt("DATASIZE");
				// The parameter is overwritten with each row's own id, so the update below goes to
				// the row being read.
				directoryId = rs.getInt("DIRECTORYID");
				
				// Get the item's property bag and see if we need to modify the publish target
				InputStream input = rs.getBinaryStream("DATABYTES");
				if(input != null && size != 0)
				{
					try
					{
						// The buffer is sized from DATASIZE and is filled over as many reads as
						// the stream needs before it is read.
						byte[] buffer = new byte[size];
						input.readNBytes(buffer, 0, size);
						
						// deserialize returns null on failure, which is reported for this row.
						Map map = (HashMap)deserialize(buffer);
						if(map == null) throw new IOException("Unable to read property bag for " + directoryId);
						
						// Look for the publish target key
						Iterator keys = map.keySet().iterator();
						while(keys.hasNext())
						{
							// If we have the key, proceed
							Object key = keys.next();
							// An exact class comparison, so subclasses of AttributeKey are
							// skipped.
							if(key.getClass().equals(AttributeKey.class))
							{
								AttributeKey akey = (AttributeKey)key;
								if(akey.getKeyString().equals("PUBLISHING_TARGET"))
								{
									System.out.println();
									System.out.println("--------------------");
									System.out.println("Updating publishing target for:");
									System.out.println(directoryId + " - " + itemName);
									
									// Get the value for the key
									RdbiPublishingTarget val = (RdbiPublishingTarget)map.get(key);
									
									// Get the various publishing options such as target and browser locations, etc
									String publishTarget = val.getPublishDetail().getTargetLocation();
									String publishBrowser = val.getPublishDetail().getBrowserLocation();
									String previewTarget = val.getPreviewDetail().getTargetLocation();
									String previewBrowser = val.getPreviewDetail().getBrowserLocation();
									String ftpUser = val.getPublishDetail().getUsername();
									String ftpPassword = val.getPublishDetail().getPassword();
									
									// Print the publshing overview and the valid, old publish target
									System.out.println("Publish  browser location: " + publishBrowser); 
									System.out.println("Preview target: " + previewTarget);
									System.out.println("Preview browser location: " + previewBrowser);
									System.out.println("FTP user: " + ftpUser);
									// The password is masked here, but it is still passed on
									// unchanged to setTargetValues.
									System.out.println("FTP password: ********");
									System.out.println("Old publish target: " + publishTarget);
									System.out.println("New publish target: " + newPublishTarget);
									
									// Save the new publish target
									if(!debug)
									{
										// Every field except the publish target is written back
										// with its existing value, so only the target changes.
										val.setTargetValues(newPublishTarget, publishBrowser, previewTarget, previewBrowser, ftpUser, ftpPassword);
										// Putting the value back under an existing key does not
										// change the map's structure, so the keySet iterator stays
										// valid.
										map.put(key, val);
										// This commits on each matching row. It only has an effect
										// if auto-commit is off, and the statement is never
										// closed.
										serializeToDirectory(connection, directoryId, map);
										System.out.println("Update successful.");
									}									
									System.out.println("--------------------");
									System.out.println();
								}
							}
						}
						// The stream is closed only on success; an IOException leaves it open.
						input.close();
					}
					catch(IOException ex)
					{
						System.out.println("Something bad happened.");
						ex.printStackTrace();
					}
				}
			}
		}
		catch(SQLException ex)
		{
			System.out.println("Something bad happened.");
			ex.printStackTrace();
		}
		
		// This message prints even after an SQLException has been caught.
		System.out.println("Procedure successfully completed.");
	}
	
	/**
	 * Reads a serialized object from the given bytes.
	 * 
	 * @param bytes the serialized object
	 * @return the object, or null if it could not be read
	 */
    private static Object deserialize(byte[] bytes)
    {
		try
		{
		    ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
		    ObjectInputStream objectStream = new ObjectInputStream(byteStream);
	    	return objectStream.readObject();
		}
		catch (Exception ex)
		{
		    // Any read or class-loading failure gives null rather than an exception.
		    return null;
		}
	}
	
	/**
	 * Serializes the object and stores it as the data bytes of the directory entry, then commits.
	 * 
	 * @param conn the database connection
	 * @param directoryId the directory entry to update
	 * @param obj the object to store
	 * @throws IOException
	 * @throws SQLException
	 */
    private static void serializeToDirectory(Connection conn, int directoryId, Object obj) throws IOException, SQLException
    {
		byte[] bytes = getBytes(obj);
	    ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
	    
		PreparedStatement ps = conn.prepareStatement("UPDATE PCSDIRECTORY SET DATASIZE=?, DATABYTES=? WHERE DIRECTORYID=?");
		// DATASIZE is set to the new byte length so that the next read allocates a buffer of the
		// right size.
		ps.setInt(1, bytes.length);
		ps.setBinaryStream(2, byteStream, bytes.length);
		ps.setInt(3, directoryId);
		ps.execute();
		if(!conn.getAutoCommit()) conn.commit();
	}

    /**
     * Serializes the object into a byte array.
     * 
     * @param obj the object to serialize
     * @return the serialized bytes
     * @throws IOException
     */
    public static byte[] getBytes(Object obj) throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        oos.writeObject(obj);
        oos.flush();
        oos.close();
        bos.close();
        byte[] data = bos.toByteArray();
        return data;
    }
}
