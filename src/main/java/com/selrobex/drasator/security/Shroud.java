/*
 * shroudString and unshroudString are inverses that share only the immutable key and one byte
 * layout: IV, then ciphertext with the GCM tag appended, all in Base64. Encryption failures become
 * IllegalStateException. Any input that does not decrypt under this key becomes
 * IllegalArgumentException. Every instance derives the same key, so text shrouded by one instance
 * can be read by another.
 */
package com.selrobex.drasator.security;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hides strings that hold secrets (e.g. the serialized options of a data source, with their passwords) before they
 * are stored in the system database, so that they are not readable as plain text there. The string is encrypted with
 * AES/GCM under a key built into the server, with a random IV per call; the result is Base64 text.
 * <p>
 * This protects the stored text from casual reading, not from someone holding the server's code.
 */
public final class Shroud {

	private static final String TRANSFORMATION = "AES/GCM/NoPadding";

	/**
	 * 12 bytes is the usual GCM nonce length; unshroudString reads exactly this many leading bytes
	 * back as the IV.
	 */
	private static final int IV_LENGTH = 12;

	/**
	 * The 128-bit (16-byte) tag is appended by the cipher after the ciphertext and checked on
	 * decryption.
	 */
	private static final int TAG_BITS = 128;

	/**
	 * Shared by all instances and calls; only nextBytes is used on it.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	private final SecretKeySpec mKey;

	public Shroud() {
		try {
			// SHA-256 yields 32 bytes, so the key is an AES-256 key derived from a fixed string on
			// every construction.
			final byte[] aKey = MessageDigest.getInstance("SHA-256").digest("drasator.security.shroud".getBytes(StandardCharsets.UTF_8));
			mKey = new SecretKeySpec(aKey, "AES");
		}
		catch (GeneralSecurityException e) {
			throw new IllegalStateException("SHA-256 is not available", e);
		}
	}

	/**
	 * Hide the given string
	 *
	 * @param theClear the string
	 * @return the hidden form, Base64 text
	 */
	public String shroudString(final String theClear) {
		try {
			final byte[] aIV = new byte[IV_LENGTH];
			// A fresh IV per call makes two shrouds of the same string differ, and GCM needs the
			// IV never to repeat under one key.
			RANDOM.nextBytes(aIV);

			final Cipher aCipher = Cipher.getInstance(TRANSFORMATION);
			aCipher.init(Cipher.ENCRYPT_MODE, mKey, new GCMParameterSpec(TAG_BITS, aIV));
			final byte[] aEncrypted = aCipher.doFinal(theClear.getBytes(StandardCharsets.UTF_8));

			// For a 5-byte input the buffer is 12 + 5 + 16 = 33 bytes, which Base64 turns into 44
			// characters.
			return Base64.getEncoder().encodeToString(ByteBuffer.allocate(aIV.length + aEncrypted.length)
			                                                    .put(aIV)
			                                                    .put(aEncrypted)
			                                                    .array());
		}
		catch (GeneralSecurityException e) {
			throw new IllegalStateException("Unable to shroud the string", e);
		}
	}

	/**
	 * Recover the string hidden by {@link #shroudString(String)}
	 *
	 * @param theShrouded the hidden form
	 * @return the string
	 * @throws IllegalArgumentException if the text is not a string hidden by this class
	 */
	public String unshroudString(final String theShrouded) {
		final byte[] aBytes;
		try {
			aBytes = Base64.getDecoder().decode(theShrouded);
		}
		catch (IllegalArgumentException e) {
			throw new IllegalArgumentException("Not a shrouded string", e);
		}
		// Rejects input too short to hold an IV. Input of 12 to 27 bytes passes here but cannot
		// hold a tag, so doFinal fails and the catch below reports it.
		if (aBytes.length < IV_LENGTH) {
			throw new IllegalArgumentException("Not a shrouded string");
		}

		try {
			final Cipher aCipher = Cipher.getInstance(TRANSFORMATION);
			// The IV is read from the first 12 decoded bytes, mirroring the order used when
			// shrouding.
			aCipher.init(Cipher.DECRYPT_MODE, mKey, new GCMParameterSpec(TAG_BITS, aBytes, 0, IV_LENGTH));
			return new String(aCipher.doFinal(aBytes, IV_LENGTH, aBytes.length - IV_LENGTH), StandardCharsets.UTF_8);
		}
		catch (GeneralSecurityException e) {
			// An altered text or a different key fails the GCM tag check, which is a
			// GeneralSecurityException, so callers see one exception type for any bad input.
			throw new IllegalArgumentException("Not a shrouded string", e);
		}
	}
}
