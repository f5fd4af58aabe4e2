/*
 * Hashes the bytes with MD5 and formats the digest as hex text.
 */
package com.bm.nfccitycard.util;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest as 32 lower-case hex digits.
 */
public class MD5 {

	public static String getMessageDigest(byte[] buffer) {
		try {
			// Sign 1 makes BigInteger read the digest as positive, and %032x puts back the leading
			// zeros it would drop, as for a digest starting with byte 0x0a.
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(buffer)));
		} catch (NoSuchAlgorithmException e) {
			// Null only when the platform offers no MD5.
			return null;
		}
	}
}
