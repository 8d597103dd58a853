package com.tellenia.dv.gui.admin.studio.ui.utils;

import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the studio's stored data (saved connections) with AES/GCM. The key is a random 128-bit
 * key made once per user and kept in the file KEY_FILE in the user's home folder, readable by its
 * owner only, so values written by one studio run are read by the next; the output is a random
 * 12-byte IV followed by the cipher text and its tag.
 */
public class EncryptionUtils {

	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;
	private static final int KEY_LENGTH = 16;
	private static final String KEY_FILE = ".tellenia-dv-studio.key";

	private static SecretKey key;

	private static synchronized SecretKey getKey() throws Exception {
		if (key == null) {
			Path file = Paths.get(System.getProperty("user.home"), KEY_FILE);
			if (Files.notExists(file)) {
				byte[] encoded = new byte[KEY_LENGTH];
				new SecureRandom().nextBytes(encoded);
				// Written to a temporary file made readable by its owner only, then moved into place,
				// so no other reader and no half-written key is ever seen under the key file's name.
				Path temp = Files.createTempFile(file.getParent(), KEY_FILE, null);
				if (Files.getFileStore(temp).supportsFileAttributeView("posix")) {
					Files.setPosixFilePermissions(temp, PosixFilePermissions.fromString("rw-------"));
				}
				Files.write(temp, encoded);
				try {
					Files.move(temp, file);
				} catch (FileAlreadyExistsException e) {
					// another studio run made the key first; that key is used
					Files.delete(temp);
				}
			}
			key = new SecretKeySpec(Files.readAllBytes(file), "AES");
		}
		return key;
	}

	public static byte[] encrypt(byte[] input) throws Exception {
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(TAG_BITS, iv));
		byte[] encrypted = cipher.doFinal(input);
		byte[] output = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
		System.arraycopy(encrypted, 0, output, IV_LENGTH, encrypted.length);
		return output;
	}

	/**
	 * Throws when the input was not produced by encrypt (wrong length or failed tag check).
	 */
	public static byte[] decrypt(byte[] input) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(TAG_BITS, input, 0, IV_LENGTH));
		return cipher.doFinal(input, IV_LENGTH, input.length - IV_LENGTH);
	}
}
