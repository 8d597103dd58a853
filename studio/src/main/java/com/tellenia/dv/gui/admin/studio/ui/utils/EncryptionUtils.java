package com.tellenia.dv.gui.admin.studio.ui.utils;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the studio's stored data (saved connections) with AES/GCM. The key is derived from a
 * fixed application passphrase, so values written by one studio run are read by the next; the
 * output is a random 12-byte IV followed by the cipher text and its tag.
 */
public class EncryptionUtils {

	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;
	private static final char[] PASSPHRASE = "com.tellenia.dv.gui.admin.studio".toCharArray();
	private static final byte[] SALT = "dv.connection.store".getBytes(StandardCharsets.UTF_8);

	private static SecretKey key;

	/**
	 * The key is derived once and cached, and synchronized so two first callers do not both run
	 * the slow derivation. PBKDF2 with 65536 iterations and 128 output bits gives an AES-128 key.
	 */
	private static synchronized SecretKey getKey() throws Exception {
		if (key == null) {
			SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
			byte[] encoded = factory.generateSecret(new PBEKeySpec(PASSPHRASE, SALT, 65536, 128)).getEncoded();
			key = new SecretKeySpec(encoded, "AES");
		}
		return key;
	}

	public static byte[] encrypt(byte[] input) throws Exception {
		// Each call gets a fresh random IV, because GCM must never reuse an IV under the same key.
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(TAG_BITS, iv));
		byte[] encrypted = cipher.doFinal(input);
		// The output is n + 28 bytes: 12 of IV, n of cipher text and 16 of tag. For 100 input
		// bytes that is 128.
		byte[] output = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
		System.arraycopy(encrypted, 0, output, IV_LENGTH, encrypted.length);
		return output;
	}

	/**
	 * Throws when the input was not produced by encrypt (wrong length or failed tag check).
	 */
	public static byte[] decrypt(byte[] input) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		// The first 12 bytes are the IV; the rest is cipher text followed by the tag.
		cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(TAG_BITS, input, 0, IV_LENGTH));
		return cipher.doFinal(input, IV_LENGTH, input.length - IV_LENGTH);
	}
}
