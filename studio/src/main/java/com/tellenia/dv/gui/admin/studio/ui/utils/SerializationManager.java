/*
 * Converts objects to and from Java serialization bytes. The encrypted variant runs those bytes
 * through EncryptionUtils and prefixes a fixed seven-byte signature. The plain methods log
 * failures and return null, while the encrypted ones let exceptions from EncryptionUtils and from
 * the signature check propagate.
 */
package com.tellenia.dv.gui.admin.studio.ui.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SerializationManager {

	private static Logger logger = LoggerFactory.getLogger(SerializationManager.class);
	
	/**
	 * Encrypted output starts with exactly these bytes, and deserializeEncrypted rejects input
	 * that does not.
	 */
	private static final byte[] ENCRYPT_SIGNATURE = new byte[] { (byte) -128, (byte) 7, (byte) 32, (byte) 96,
			(byte) 101, (byte) 4, (byte) -128 };

	/**
	 * Returns null when writing fails, for example with a non-serializable object. The bytes are
	 * read only after the stream is closed, so anything ObjectOutputStream had buffered is
	 * included.
	 */
	public static <T> byte[] serialize(T object) {
		ObjectOutputStream stream = null;
		ByteArrayOutputStream byteArrayStream = new ByteArrayOutputStream();
		try {
			stream = new ObjectOutputStream(byteArrayStream);
			stream.writeObject(object);
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
			return null;
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
				}
			}
		}
		return byteArrayStream.toByteArray();
	}

	@SuppressWarnings("unchecked")
	public static <T> T deserialize(byte[] input) {
		if (input != null && input.length >0){
			ObjectInputStream stream = null;
			try {
				stream = new ObjectInputStream(new ByteArrayInputStream(input));
				Object readObject = stream.readObject();
				T deserializedValue = (T) readObject;
				return deserializedValue;
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
			} catch (ClassNotFoundException e) {
				logger.error(e.getMessage(), e);
			} catch (ClassCastException e) {
				logger.error(e.getMessage(), e);
			} finally {
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return null;
	}

	/**
	 * Output layout is the signature followed by the ciphertext of the serialized bytes.
	 */
	public static <T> byte[] serializeEncrypted(T object) throws Exception {
		byte[] serialize = serialize(object);
		byte[] encrypted = EncryptionUtils.encrypt(serialize);
		byte[] encryptedWithSignature = new byte[ENCRYPT_SIGNATURE.length + encrypted.length];
		System.arraycopy(ENCRYPT_SIGNATURE, 0, encryptedWithSignature, 0, ENCRYPT_SIGNATURE.length);
		System.arraycopy(encrypted, 0, encryptedWithSignature, ENCRYPT_SIGNATURE.length, encrypted.length);
		return encryptedWithSignature;
	}

	
	/**
	 * Input must be longer than the signature: a 7-byte array returns null without any check. A
	 * wrong prefix throws NonEcrtyptedValueException.
	 */
	public static <T> T deserializeEncrypted(byte[] input) throws Exception{
		if (input != null && input.length > ENCRYPT_SIGNATURE.length){
			byte[] encryptedWithoutSignature = removeSignature(input);
			byte[] dencrypted = EncryptionUtils.decrypt(encryptedWithoutSignature);
			T serialize = deserialize(dencrypted);
			return serialize;
		}
		return null;
	}

	/**
	 * Relies on the caller's length check before indexing; returns everything after the seventh
	 * byte.
	 */
	private static byte[] removeSignature(byte[] input) throws NonEcrtyptedValueException {
		for ( int i =0; i<ENCRYPT_SIGNATURE.length ; i++){
			if (input[i] != ENCRYPT_SIGNATURE[i]){
				throw new NonEcrtyptedValueException();
			}
		}
		return Arrays.copyOfRange(input, ENCRYPT_SIGNATURE.length, input.length);
	}
}
