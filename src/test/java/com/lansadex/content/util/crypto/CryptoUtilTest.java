package com.lansadex.content.util.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class CryptoUtilTest {

	@Test
	void encryptionRoundTripsAndGivesTheSameTextEachTime() {
		// Encryption must be deterministic: re-encrypting the decrypted text has to give back the
		// very same string, as the last assertion checks.
		String crypt = CryptoUtil.encrypt("sa pässword");
		assertFalse(crypt.contains("pässword"));
		assertEquals("sa pässword", CryptoUtil.decrypt(crypt));
		assertEquals(crypt, CryptoUtil.encrypt(CryptoUtil.decrypt(crypt)));
	}

	@Test
	void plainTextIsNotAcceptedAsEncrypted() {
		// decrypt refuses text that is not in its encrypted form with IllegalArgumentException
		// rather than returning it unchanged.
		assertThrows(IllegalArgumentException.class, () -> CryptoUtil.decrypt("secret"));
		assertThrows(IllegalArgumentException.class, () -> CryptoUtil.decrypt("c2VjcmV0"));
	}
}
