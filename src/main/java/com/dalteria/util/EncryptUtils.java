package com.dalteria.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Two-way encryption of settings that must be read back, such as the LDAP password
 * kept in the settings file: AES with a random IV, stored as Base64 text.
 */
public final class EncryptUtils {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;
	private static final SecureRandom RANDOM = new SecureRandom();

	private EncryptUtils() {
	}

	private static SecretKeySpec key() throws GeneralSecurityException {
		// The key is the first 16 bytes of the SHA-256 of the application name, i.e. AES-128.
		// Values written under one application name are read back only under the same name.
		byte[] digest = MessageDigest.getInstance("SHA-256")
				.digest(Constants.APPLICATION_NAME.getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
	}

	/** Encrypts the text; null stays null. */
	public static String encrypt(String text) {
		if (text == null) {
			return null;
		}
		try {
			// A fresh random IV on every call, so the same text encrypts differently each time.
			byte[] iv = new byte[IV_LENGTH];
			RANDOM.nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
			byte[] data = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
			// The stored form is the Base64 of the IV followed by the ciphertext; decrypt splits
			// it at IV_LENGTH.
			return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + data.length).put(iv).put(data).array());
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Decrypts text made by encrypt. A value that is not in that form (a setting
	 * written by hand) is returned as it is.
	 */
	public static String decrypt(String text) {
		if (text == null) {
			return null;
		}
		try {
			byte[] all = Base64.getDecoder().decode(text.trim());
			// A value of IV length or less cannot hold any ciphertext, so it is taken as plain
			// text.
			if (all.length <= IV_LENGTH) {
				return text;
			}
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(all, 0, IV_LENGTH));
			return new String(cipher.doFinal(all, IV_LENGTH, all.length - IV_LENGTH), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			// Not Base64, so it is a plain value and comes back as given.
			return text;
		} catch (GeneralSecurityException e) {
			// Wrong key or bad padding also gives the value back as given instead of throwing.
			return text;
		}
	}
}
