package com.bm.nfccitycard.util;

import com.aldatra.weex.uitil.ByteUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest as lower-case hex.
 */
public class MD5 {

	public static String getMessageDigest(byte[] buffer) {
		try {
			return ByteUtils.bytesToHexString(MessageDigest.getInstance("MD5").digest(buffer));
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}
}
