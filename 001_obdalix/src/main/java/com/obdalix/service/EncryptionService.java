/*
 * Encrypts and decrypts setting strings with a key made by hashing a fixed seed. encryptString
 * writes the IV and then the cipher text with its tag, and decryptToString splits that same layout
 * back apart. getCipher builds a new Cipher on every call, so the calls share no state.
 */
package com.obdalix.service;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256-GCM encryption of setting values. The random 12-byte IV is kept in front of the cipher
 * text.
 */
public class EncryptionService {

	private static final String transformation = "AES/GCM/NoPadding";
	/**
	 * decryptToString takes exactly this many leading bytes as the IV, so the value must match on
	 * both sides.
	 */
	private static final int ivLength = 12;
	/**
	 * doFinal appends a 16-byte tag, so the output is 12 + plain-text bytes + 16 long; for
	 * example, "secret" (6 bytes) gives 34 bytes.
	 */
	private static final int tagLengthInBits = 128;
	private static final String keySeed = "com.obdalix.participantinterface";

	public static byte[] encryptString(String value) {
		try {
			byte[] iv = new byte[ivLength];
			// A new random IV on each call means the same text encrypts to different bytes each
			// time.
			new SecureRandom().nextBytes(iv);
			byte[] cipherText = getCipher(Cipher.ENCRYPT_MODE, iv).doFinal(value.getBytes(StandardCharsets.UTF_8));
			// copyOf copies the IV and also sizes the result, and arraycopy then fills the space
			// after it.
			byte[] returnValue = Arrays.copyOf(iv, ivLength + cipherText.length);
			System.arraycopy(cipherText, 0, returnValue, ivLength, cipherText.length);
			return returnValue;
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String decryptToString(byte[] value) {
		try {
			// If any byte was changed, doFinal fails its tag check, and that error is rethrown as
			// IllegalStateException.
			byte[] plainText = getCipher(Cipher.DECRYPT_MODE, Arrays.copyOf(value, ivLength))
					.doFinal(Arrays.copyOfRange(value, ivLength, value.length));
			return new String(plainText, StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Cipher getCipher(int mode, byte[] iv) throws GeneralSecurityException {
		// The key is rebuilt on each call as the SHA-256 of the seed, which gives the 32 bytes
		// AES-256 needs. Encrypt and decrypt agree only because both derive it the same way.
		byte[] key = MessageDigest.getInstance("SHA-256").digest(keySeed.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance(transformation);
		cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(tagLengthInBits, iv));
		return cipher;
	}
}
