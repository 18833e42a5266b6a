package com.lansadex.content;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class NamesTest {

	@Test
	void translateKeepsLettersAndDigitsAndReplacesTheRest() {
		assertEquals("Press_Release_2004_html", Names.translate("Press Release 2004.html"));
		// Each of "/", ":", "\" and "-" becomes one underscore, so ":\" gives "__".
		assertEquals("a_b__c_d", Names.translate("a/b:\\c-d"));
		// Non-ASCII letters such as "Ü" and "é" count as letters and are kept.
		assertEquals("Über_café", Names.translate("Über café"));
		assertEquals(Arrays.asList("News", "x_y"), Names.translateAll(Arrays.asList("News", "x.y")));
	}
}
