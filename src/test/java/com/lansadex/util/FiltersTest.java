package com.lansadex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class FiltersTest {

	@Test
	void filterRemovesRejectedElementsInPlace() {
		List list = new ArrayList(Arrays.asList("a", "bb", "c", "dd"));
		// The original reference is kept to prove the list is changed in place and not replaced.
		List same = list;
		// The predicate says which elements stay, and every other element is removed.
		Filters.filter(list, o -> ((String) o).length() == 1);
		assertSame(same, list);
		assertEquals(Arrays.asList("a", "c"), list);
	}
}
