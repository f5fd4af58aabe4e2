/*
 * MD5 of a byte array as 32 upper-case hex characters via HexUtil.
 */
package com.aldatra.plugins.heb_qrcode.util;

import com.aldatra.offline_qrcode_lib.util.HexUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest as hex text, for both QR code packages.
 */
public class MD5 {

    public static String getMessageDigest(byte[] buffer) {
        try {
            return HexUtil.bin2hex(MessageDigest.getInstance("MD5").digest(buffer));
        } catch (NoSuchAlgorithmException e) {
            // Java platforms must provide MD5, so this null path is not expected in practice.
            return null;
        }
    }
}
