package com.lansadex.util;

import java.util.Collection;
import java.util.Iterator;

public class Filters {

	/**
	 * Remove from the collection, in place, every element the filter does not accept.
	 *
	 * @param objects The collection to filter
	 * @param filter The filter
	 */
	public static void filter(Collection objects, Filter filter) {
		for (Iterator i = objects.iterator(); i.hasNext();) {
			if (!filter.accept(i.next())) {
				// Removes through the iterator, since removing from the collection during
				// iteration throws ConcurrentModificationException. The collection's iterator must
				// support remove.
				i.remove();
			}
		}
	}
}
