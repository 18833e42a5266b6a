package com.lansadex.util.http;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

/**
 * A container for the payload of a response.
 *
 */
public class HttpResp
{
	/** HttpHeader object defining which HTTP headers were used. */
	public HttpHeader headerInfo = null;
	
	/** The data part of the payload. */
	public String data = null;
			
//	-------------------------------------------------------------------------
	/**
	 * Construct an HttpResp; this is simply a convenience mechanism to return
	 * header values back.
	 * 
     * @param con the HttpURLConnection from which data & headers will be pulled.
     * @throws IOException if a read/write error occurs.
     * @throws ObjectNotFoundException the specified resource could not be found.
	 */
	public HttpResp(HttpURLConnection con)
		throws IOException, ObjectNotFoundException
	{
        BufferedReader in = null;
		
		try
		{
			headerInfo = new HttpHeader();
			headerInfo.setHeader(con);
			// A 404 is turned into ObjectNotFoundException before the body is read, and data stays
			// null.
			if(headerInfo.status == HttpURLConnection.HTTP_NOT_FOUND)
				throw new ObjectNotFoundException();
				
			in = new BufferedReader(new InputStreamReader(con.getInputStream()));
			
			int numBytes = 0;
			char[] byteBuffer = new char[10000];
			StringBuffer buffer = new StringBuffer();
			String contents = null;
			
			// Reads up to 10000 chars at a time until end of stream, so the whole body is held in
			// memory; characters are decoded with the platform default charset.
			while ((numBytes = in.read(byteBuffer, 0, 10000)) != -1)
			{
				contents = new String(byteBuffer, 0, numBytes);
				buffer.append(contents);
			}
			
			data = buffer.toString();
		} 
		catch (FileNotFoundException nf)
		{			
			// HttpURLConnection throws FileNotFoundException from getInputStream for some error
			// statuses; it is reported the same way as a 404.
			throw new ObjectNotFoundException(nf.toString());
		}
		finally
		{
			if (in != null)
			{
				in.close();
			}			
		}
	}
//	-------------------------------------------------------------------------
	/**
     * Simplified accessor for user.
     */
	public String getStatus()
	{
		// Throws NullPointerException only if headerInfo is reset by a caller, since the
		// constructor always sets it.
		return headerInfo.getStatus();
	}
//	-------------------------------------------------------------------------
}
