package com.lansadex.util.string;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * Utility class for dealing with string type objects
 */
public class StringUtilities
{
	/**
	 * Replace all occurrences of string str1 in string inStr with
	 * string str2.
	 *
	 * @param inStr the input string.
	 * @param str1 search string.
	 * @param str2 replacement string.
	 *
	 * @return a new string with the replacements done.
	 */
	public static String replace( String inStr, String str1, String str2 )
	{
		if ( inStr == null )
			return null;

		// An empty search string would match at every index and loop forever, so the input is
		// returned unchanged. A null str1 throws NullPointerException.
		if ( str1.equals( "" ) )
			return new String( inStr );

		int lastFoundIndex = 0;
		int foundIndex = 0;
		StringBuffer outStr = new StringBuffer();

		do
		{
			// The search starts past the previous match, so matches never overlap and replaced
			// text is never searched again. Example: replace("aaa","aa","b") gives "ba".
			foundIndex = inStr.indexOf( str1, lastFoundIndex );

			if ( foundIndex < 0 )
			{
				// Once nothing more is found, the rest of the input is appended; the while
				// condition then ends the loop.
				outStr.append( inStr.substring( lastFoundIndex, inStr.length() ) );
			}
			else
			{
				if ( foundIndex > lastFoundIndex )
				{
					outStr.append( inStr.substring( lastFoundIndex, foundIndex ) );
				}
				outStr.append( str2 );
				lastFoundIndex = foundIndex + str1.length();
			}
		} while ( foundIndex > -1 );

		return outStr.toString();
	}


	/**
	 * Given a comma or space delimited list of ints, returns a
	 * unique list of ints 
	 *
	 * @param str the list of comma or space delimited ints
	 * @return a list of ints with no duplicates
	 */
	public static int[] getUniqueIntArray( String str )
	{
		// Only the exact strings "" and " " are treated as empty; other all-delimiter strings
		// produce no tokens and also give an empty array.
		if ( null != str && ! "".equals( str ) && !" ".equals( str ) )
		{
			// Make sure we don't have any duplicate IDs in the list.  Put each ID into a map as a key
			Integer id;
			// The TreeMap drops duplicates and sorts the keys, so the result is ascending.
			// Example: "5, 3,5" gives [3,5].
			TreeMap aResult = new TreeMap();
			StringTokenizer strTok = new StringTokenizer( str, " ," );
			while ( strTok.hasMoreTokens() )
			{
				String nextID = strTok.nextToken();
				try 
				{
					id = new Integer( nextID );
					aResult.put( id, id ); 
				}
				catch( NumberFormatException nfe )
				{
					// Tokens that are not integers, or that are out of int range, are skipped
					// without any message.
					continue;
				}
			}
			
			// Now take all the keys one by one and put them in an int array
			Set s = aResult.keySet();
			int[] values = new int[s.size()];
	        Iterator intItr = aResult.keySet().iterator();
			int idx = 0;
	        while( intItr.hasNext() ) 
			{
	        	values[idx] = ((Integer)intItr.next()).intValue();
				idx++;
	        }
			
			return values;
		}
		return new int[0];
	}
	
	/**
	 * Given a comma delimited list of Strings, returns a
	 * a List of the trimmed Strings 
	 *
	 * @param str the list of comma delimited Strings
	 * @return a list of Strings
	 */
	public static List getStringArrayList( String str )
	{
		List results = new ArrayList();
		if ( null != str && ! "".equals( str ) && !" ".equals( str ) )
		{
			// Only commas split the string, so empty fields between commas are dropped by
			// StringTokenizer. Example: "a, ,b" gives ["a","","b"], because the whitespace token
			// trims to "".
			StringTokenizer strTok = new StringTokenizer( str, "," );
			while ( strTok.hasMoreTokens() )
			{
				String nextID = strTok.nextToken();
				nextID = nextID.trim();
				results.add(nextID);
			}
		}		
		return results;
	}
	
	/**
	 * Given a list of Strings, output the contents to a delimited string
	 * 
	 * @param stringList the values to join
	 * @return the values separated by ", ", or an empty string for a null or empty list
	 */
	public static String getStringFromArrayList( List stringList )
	{
		if (null == stringList || stringList.isEmpty())
			return "";
		
		StringBuffer buffer = new StringBuffer();
		Iterator itr = stringList.iterator();
		while (itr.hasNext())
		{
			Object value = itr.next();
			// A null element would throw NullPointerException here.
			buffer.append(value.toString());
			if (itr.hasNext()) buffer.append(", ");
		}
		
		return buffer.toString();
	}
}
