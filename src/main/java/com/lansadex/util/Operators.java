package com.lansadex.util;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Operators {

    /**
	 * Find objects using the given operator
	 *
	 * @param operator The operator to use
	 * @param filter The optional filter
	 * @param comparator The optional comparator
	 * @return The found objects
	 *
	 * @throws Exception If error occurs
	 */
    public static List findObjects(Operator operator,
								   Filter filter,
								   Comparator comparator) throws Exception {
		// The result must be a List. A null result is returned unchanged, and the filter and sort
		// work on that same list in place.
		List objects = (List) operator.execute();
		if (null != objects) {
			if (null != filter) {
				Filters.filter(objects, filter);
			}
			if (null != comparator) {
				Collections.sort(objects, comparator);
			}
		}
		return objects;
	}
}
