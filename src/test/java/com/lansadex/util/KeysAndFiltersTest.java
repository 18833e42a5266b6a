package com.lansadex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.lansadex.content.ContextKey;
import com.lansadex.content.data.AttributeKey;

class KeysAndFiltersTest {

	@Test
	void keysAreEqualBySameClassAndKeyOnly() {
		assertEquals(new ContextKey("name"), new ContextKey("name"));
		assertEquals(new ContextKey("name").hashCode(), new ContextKey("name").hashCode());
		assertNotEquals(new ContextKey("name"), new ContextKey("other"));
		assertNotEquals(new ContextKey("name"), new AttributeKey("name"));
		assertNotEquals(new AttributeKey("name"), new ContextKey("name"));
	}

	@Test
	void filterRemovesRejectedElementsInPlace() {
		List list = new ArrayList(Arrays.asList("a", "bb", "c", "dd"));
		List same = list;
		Filters.filter(list, o -> ((String) o).length() == 1);
		assertSame(same, list);
		assertEquals(Arrays.asList("a", "c"), list);
	}
}
