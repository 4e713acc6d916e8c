/*
 * Makes a random AES key-encryption key at construction and uses it with the AESWrap cipher to
 * unwrap a session key, storing that key with its IV.
 */
package com.zebra.scannercontrol.fipssupport;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds the AES session key and IV that a scanner sends, the key wrapped (RFC 3394) under a
 * key-encryption key. That key-encryption key is made at random for each instance: this library
 * has no exchange that gives it to the scanner.
 */
public class Crypto {

	private final Key keyEncryptionKey;
	private Key sessionKey;
	private byte[] initializationVector;

	public Crypto(int keyBits) {
		// keyBits / 8 bytes, e.g. 16 for 128 and 32 for 256; a bit count that matches no AES key
		// length makes every later unwrap fail in init.
		byte[] key = new byte[keyBits / 8];
		new SecureRandom().nextBytes(key);
		keyEncryptionKey = new SecretKeySpec(key, "AES");
	}

	/**
	 * Returns false, keeping the previous key, when the wrapped key does not unwrap under the
	 * key-encryption key.
	 */
	public boolean setKeyInfo(byte[] wrappedKey, byte[] iv) {
		try {
			Cipher cipher = Cipher.getInstance("AESWrap");
			cipher.init(Cipher.UNWRAP_MODE, keyEncryptionKey);
			sessionKey = cipher.unwrap(wrappedKey, "AES", Cipher.SECRET_KEY);
		} catch (GeneralSecurityException e) {
			return false;
		}
		// Stored as passed and only after a successful unwrap, so key and IV always change
		// together.
		initializationVector = iv;
		return true;
	}
}
