package com.lansadex.content.app;

import java.util.Comparator;

/**
 * Class for sorting ID strings. Use when looking up site objects.
 */

public class IdComparator implements Comparator {

	/**
	 * Both arguments must be Strings; anything else throws ClassCastException, and null throws
	 * NullPointerException. Ordering is case-sensitive.
	 */
	public int compare(Object o1, Object o2) {
		return ((String) o1).compareTo((String) o2);
	}
}
