/*
 * Checks that Names.translate and translateAll keep letters, including accented ones, and digits
 * while turning every other character into an underscore, and that LiteralName, CaselessName and
 * CanonicalName sort in ascending order.
 */
package com.lansadex.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class NamesTest {

	@Test
	void translateKeepsLettersAndDigitsAndReplacesTheRest() {
		assertEquals("Press_Release_2004_html", Names.translate("Press Release 2004.html"));
		// The Java literal is a/b:\c-d, so the colon and the backslash side by side become the two
		// underscores in a_b__c_d.
		assertEquals("a_b__c_d", Names.translate("a/b:\\c-d"));
		assertEquals("Über_café", Names.translate("Über café"));
		assertEquals(Arrays.asList("News", "x_y"), Names.translateAll(Arrays.asList("News", "x.y")));
	}

	@Test
	void namesSortAscending() {
		assertEquals(List.of(new LiteralName("a"), new LiteralName("b"), new LiteralName("c")),
				List.copyOf(new TreeSet<>(List.of(new LiteralName("c"), new LiteralName("a"), new LiteralName("b")))));
		assertTrue(new CaselessName("a").compareTo(new CaselessName("B")) < 0);
		assertTrue(new CanonicalName("b.x").compareTo(new CanonicalName("a x")) > 0);
	}
}
