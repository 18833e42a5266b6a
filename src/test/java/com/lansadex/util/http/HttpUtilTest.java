package com.lansadex.util.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class HttpUtilTest {

	@Test
	void encodesDownloadFileNameWithSpacesAsPercent20AndNonAsciiAsUtf8() throws Exception {
		// A space becomes %20 rather than +, a literal + is escaped, and é becomes its two UTF-8
		// bytes.
		assertEquals("my%20report%2B%C3%A9t%C3%A9.pdf", HttpUtil.encode("my report+été.pdf", "UTF-8"));
	}
}
