/*
 * Hashes a string's bytes, or raw pattern bytes, with MD5 and writes the 16-byte digest as hex,
 * high nibble first.
 */
package com.dorvivia.g.encrypt;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of passwords and patterns, as 32 lower-case hex digits.
 */
public class EncryptMD5 {

	private static final char[] HEX = { '0', '1', '2', '3', '4', '5', '6', '7',
			'8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	public static String setMD5(String str) {
		return setPatternMD5(str.getBytes());
	}

	public static String setPatternMD5(byte[] bytes) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(bytes);
			StringBuilder sb = new StringBuilder(digest.length * 2);
			for (int i = 0; i < digest.length; i++) {
				// The mask removes the sign bits that the shift extends on negative bytes.
				// Example: byte 0xAB (-85) gives 'a', then 'b'.
				sb.append(HEX[(digest[i] >> 4) & 0x0f]);
				sb.append(HEX[digest[i] & 0x0f]);
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so the checked exception is rethrown
			// unchecked.
			throw new RuntimeException(e);
		}
	}
}
