/*
 * Tests a string encryption utility: round trips, the same output on each call, rejection of text
 * not made by encrypt, and use of a key given as a system property.
 */
package com.lansadex.content.util.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.URL;
import java.net.URLClassLoader;

import org.junit.jupiter.api.Test;

class CryptoUtilTest {

	@Test
	void encryptionRoundTripsAndGivesTheSameTextEachTime() {
		String crypt = CryptoUtil.encrypt("sa pässword");
		assertFalse(crypt.contains("pässword"));
		assertEquals("sa pässword", CryptoUtil.decrypt(crypt));
		// Re-encrypting the decrypted text must give the identical string, so encryption adds no
		// per-call randomness.
		assertEquals(crypt, CryptoUtil.encrypt(CryptoUtil.decrypt(crypt)));
	}

	@Test
	void plainTextIsNotAcceptedAsEncrypted() {
		assertThrows(IllegalArgumentException.class, () -> CryptoUtil.decrypt("secret"));
		// Neither input came from encrypt, so decrypt must throw rather than return text.
		assertThrows(IllegalArgumentException.class, () -> CryptoUtil.decrypt("c2VjcmV0"));
	}

	@Test
	void aKeyGivenAsSystemPropertyIsUsed() throws Exception {
		String crypt = CryptoUtil.encrypt("secret");
		System.setProperty("com.lansadex.content.cryptoKey", "00112233445566778899aabbccddeeff");
		// The key is read when the class loads, so a class loader of its own loads it anew.
		try (URLClassLoader loader = new URLClassLoader(new URL[] { CryptoUtil.class.getProtectionDomain().getCodeSource().getLocation() }, null)) {
			// With a null parent, the loader defines a second copy of the class, whose static
			// setup reads the property.
			assertNotEquals(crypt, loader.loadClass(CryptoUtil.class.getName()).getMethod("encrypt", String.class).invoke(null, "secret"));
		} finally {
			// Cleared in finally so later tests in this JVM see no key.
			System.clearProperty("com.lansadex.content.cryptoKey");
		}
	}
}
