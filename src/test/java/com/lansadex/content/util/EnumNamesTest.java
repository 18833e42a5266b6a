package com.lansadex.content.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class EnumNamesTest {

	@Test
	void namesAndCodesMapBothWaysAndUnknownsGiveSentinels() {
		// Codes are array indices: out of range gives null, an unknown name gives -1, and names
		// match case-sensitively.
		EnumNames names = new EnumNames(new String[] {"folder", "template", "contentType"});
		assertEquals("template", names.getName(1));
		assertEquals(2, names.getValue("contentType"));
		assertNull(names.getName(3));
		assertNull(names.getName(-1));
		assertEquals(-1, names.getValue("ContentType"));
	}
}
