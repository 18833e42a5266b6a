package com.lansadex.content.service;

import com.lansadex.content.ContentException;
import com.lansadex.content.data.Unique;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

/**
 * The highest level of exception class within the content
 * service. Subclasses should provide more detailed information.
 */
public class ServiceException extends ContentException {

	public ServiceException(){
		super();
	}
	
	public ServiceException( String text ) {
		super(text);
	}
	
	public ServiceException( String text, String reason ) {
		super(text, reason);
	}
	
	public ServiceException( String text, String reason, String[] params ) {
		super(text, reason, params);
	}
	
	/**
	 * Given a collection of Unique objects, return a
	 * string containing the collection of their unique ids.
	 */
	protected static String makeUidList( Collection objects ) {
	    // Starts empty, so an empty collection yields "" and each id is preceded by a space, e.g.
	    // " a b".
	    String result = "";
	    Iterator iter = objects.iterator();
	    while( iter.hasNext() ) {
	        try {
	            // An element that is not a Unique, or whose id lookup throws, is written as " ???"
	            // so one bad element does not stop the listing.
	            result = result + " " + ((Unique) iter.next()).getUniqueId().uniqueString();
	        }
	        catch( Exception e ) {
	            result = result + " ???";
	        }
	    }
	    return result;
	}
	
	/**
	 * Given an array of Strings storing a path, return
	 * a string containing the path
	 */
	protected static String makePath( String[] path ) {
	    // Produces the list form with brackets and commas, e.g. {"a","b"} becomes "[a, b]".
	    return Arrays.asList( path ).toString();
	}
}
