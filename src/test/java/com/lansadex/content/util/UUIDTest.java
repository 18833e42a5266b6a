package com.lansadex.content.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class UUIDTest {

	@Test
	void generatedIdsAreValidDistinctAndSafeInPathsAndNames() {
		String id = UUID.generate();
		assertTrue(UUID.isValid(id));
		// Neither "/" nor ":" appears, so an id can go into paths and names as is.
		assertFalse(id.contains("/") || id.contains(":"));
		assertNotEquals(id, UUID.generate());
	}

	@Test
	void normalizeAcceptsThePortalFormAndValidityNeedsThePlainForm() {
		String plain = "66D70BA3-E7A1-11D2-8080-006097F265FE";
		// normalize trims, drops the braces and uppercases; isValid takes only the plain
		// 36-character form with hex digits.
		assertEquals(plain, UUID.normalize(" {66d70ba3-e7a1-11d2-8080-006097f265fe} "));
		assertNull(UUID.normalize(null));
		assertFalse(UUID.isValid("{" + plain + "}"));
		assertFalse(UUID.isValid("66D70BA3-E7A1-11D2-8080"));
		assertFalse(UUID.isValid("66D70BA3-E7A1-11D2-8080-006097F265FG"));
		assertFalse(UUID.isValid(null));
	}
}
