package com.lansadex.util;

import java.util.Comparator;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;

/** SegmentedKeyComparator compares two strings that have multiple
* dot-delimited fields.  The comparison is done left to right on the
* fields; numeric fields are compared as numbers.  If the left prefix
* fields of two strings match, and one of the strings has more fields
* than the other, then we say that the shorter string is less than the
* longer one. RE.split must be synchronized since each instance of
* SegmentedKeyComparator has a single RE.
*/
public class SegmentedKeyComparator implements Comparator {

	// Reg exp for dot; use to split string
	private RE splitter = null;

	public SegmentedKeyComparator() {
		try {
			// The split pattern is a literal dot. The syntax error cannot occur for this fixed
			// pattern, so it is only rethrown unchecked.
			splitter = new RE("\\.");
		} catch (RESyntaxException rsex) {
			throw new RuntimeException("SegmentedKeyComparator caught: " + rsex);
		}
	}

	public int compare(Object o1, Object o2) {
		int returnThis = 0; // positive if o1 > o2 etc.

		String lhs = (String)o1;
		String rhs = (String)o2;

		String[] lhsArray = null;
		String[] rhsArray = null;
		// One RE instance is shared by every caller of this comparator, so splitting is
		// serialized.
		synchronized (splitter) {
			lhsArray = splitter.split(lhs);
			rhsArray = splitter.split(rhs);
		}

		int i = 0;
		try {
			while (returnThis == 0) {
				String lhint = lhsArray[i];
				String rhint = null;
				try {
					rhint = rhsArray[i];
				} catch (ArrayIndexOutOfBoundsException ex) {
					// The right side ran out of fields first, so lhs is longer and compares
					// greater.
					returnThis = 1; // shorter is "less than" longer
					break;
				}

				try {
					// Try to compare as ints first ...
					Integer lhInt = Integer.valueOf(lhint);
					try {
						// If rhInt fails, lhs is "less than" rhs
						Integer rhInt = Integer.valueOf(rhint);
						returnThis = lhInt.compareTo(rhInt);
					} catch (NumberFormatException rhnfex) {
						// A numeric field sorts before a non-numeric one, so "1" comes before "a".
						returnThis = -1;
					}
				} catch (NumberFormatException ex) {
					try {
						// ... then try the other way round.
						Integer.valueOf(rhint);

						// If it passes, then lhs is "greater than" rhs
						returnThis = 1;
					} catch (NumberFormatException exx) {
						// Both fields are non-numeric and compare lexically. Fields that fail
						// Integer parsing, including very large numbers, also land here.
						returnThis = lhint.compareTo(rhint);
					}
				}
				i++;
			}
		} catch (ArrayIndexOutOfBoundsException ouch) {
			// if lhs ran out of fields, then it's smaller than rhs
			if (lhsArray.length < rhsArray.length) {
				// Equal prefixes and an exhausted left side make lhs smaller. If both run out
				// together the result stays 0.
				returnThis = -1;
			}
		}
		return returnThis;
	}

}
