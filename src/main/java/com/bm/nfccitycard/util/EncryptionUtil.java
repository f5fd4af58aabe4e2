/*
 * Turns a password into hex text: the login name's 16-byte MD5 digest becomes an AES-128 key, and
 * the password's UTF-8 bytes are encrypted with it and written as hex.
 */
package com.bm.nfccitycard.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts a password for the backend. The key is made from the login name that goes with it
 * (mobile number or nickname), so the backend, which gets that name too, can decrypt it.
 */
public class EncryptionUtil {

	/** AES of the password under the MD5 of the login name, as upper-case hex. */
	public static String password(String loginName, String password) {
		try {
			// String.valueOf turns a null name into the text null, which is then hashed like any
			// other name; a null password is handled the same way.
			byte[] key = MessageDigest.getInstance("MD5").digest(String.valueOf(loginName).getBytes(StandardCharsets.UTF_8));
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
			StringBuilder hex = new StringBuilder();
			// PKCS5 padding gives whole 16-byte blocks: a password of up to 15 bytes gives 32 hex
			// characters, and one of 16 bytes gives 64.
			for (byte b : cipher.doFinal(String.valueOf(password).getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02X", b));
			}
			return hex.toString();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
