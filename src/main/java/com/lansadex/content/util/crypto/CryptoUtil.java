package com.lansadex.content.util.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the passwords kept in configuration files and the database: AES with the key that the
 * system property com.lansadex.content.cryptoKey gives in hex, by default the one below, written as
 * Base64 text. The same text always gives the same result, so a stored value can be checked by
 * encrypting its decryption again.
 */
public class CryptoUtil {

    private static final SecretKeySpec KEY = new SecretKeySpec(HexFormat.of().parseHex(System.getProperty("com.lansadex.content.cryptoKey", "c5872f9904717af3c5154d3af9bf0de8")), "AES");

    public static String encrypt(String text) {
        return Base64.getEncoder().encodeToString(run(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Throws IllegalArgumentException for text that is not an encrypted value.
     */
    public static String decrypt(String text) {
        return new String(run(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(text.trim())), StandardCharsets.UTF_8);
    }

    private static byte[] run(int mode, byte[] input) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, KEY);
            return cipher.doFinal(input);
        } catch (GeneralSecurityException x) {
            throw new IllegalArgumentException(x.toString());
        }
    }
}
