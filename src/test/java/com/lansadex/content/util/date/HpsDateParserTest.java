package com.lansadex.content.util.date;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import org.junit.jupiter.api.Test;

class HpsDateParserTest {

	/**
	 * The expected Date is built in the JVM's default zone, which is the zone the parser uses for
	 * text that has no offset.
	 */
	private static Date local(LocalDateTime time) {
		return Date.from(time.atZone(ZoneId.systemDefault()).toInstant());
	}

	@Test
	void knownFormsParseWithoutAFormat() {
		// An explicit offset is honoured whatever the default zone is: 12:30 at +02:00 is 10:30
		// UTC.
		assertEquals(Date.from(Instant.parse("2004-07-15T10:30:00Z")), HpsDateParser.parseDate("2004-07-15T12:30:00+02:00"));
		// Surrounding spaces are trimmed before parsing.
		assertEquals(local(LocalDate.of(2004, 7, 15).atStartOfDay()), HpsDateParser.parseDate(" 2004-07-15 "));
		// Month comes first here, and PM turns 10:30 into 22:30.
		assertEquals(local(LocalDateTime.of(2004, 7, 15, 22, 30)), HpsDateParser.parseDate("07/15/2004 10:30:00 PM"));
		// Month and day may have a single digit.
		assertEquals(local(LocalDate.of(2004, 7, 5).atStartOfDay()), HpsDateParser.parseDate("7/5/2004"));
	}

	@Test
	void aGivenFormatIsIso8601OrAPattern() {
		assertEquals(local(LocalDate.of(2004, 7, 15).atStartOfDay()), HpsDateParser.parseDate("15.07.2004", "dd.MM.yyyy"));
		assertEquals(local(LocalDateTime.of(2004, 7, 15, 10, 30)), HpsDateParser.parseDate("2004-07-15T10:30", "ISO 8601"));
		// When the format is ISO 8601, the other known forms are not tried.
		assertNull(HpsDateParser.parseDate("07/15/2004", "ISO 8601"));
		// A format that is not a valid pattern falls back to the known forms.
		assertEquals(local(LocalDate.of(2004, 7, 15).atStartOfDay()), HpsDateParser.parseDate("2004-07-15", "not a pattern ~"));
	}

	@Test
	void unparsableTextGivesNull() {
		assertNull(HpsDateParser.parseDate("yesterday"));
		// Trailing text rejects the whole input, so a leading date alone is not enough.
		assertNull(HpsDateParser.parseDate("7/5/2004 and more"));
		// Month 13 gives null, so out-of-range fields are not rolled over into a later date.
		assertNull(HpsDateParser.parseDate("13/45/2004"));
		assertNull(HpsDateParser.parseDate("15.07.2004x", "dd.MM.yyyy"));
		assertNull(HpsDateParser.parseDate(null));
	}
}
