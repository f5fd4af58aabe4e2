package com.aldatra.plugins.heb_qrcode.util;

/**
 * Base64 text to bytes, for both QR code packages.
 */
public class Base64 {

    /**
     * DEFAULT mode; text that is not valid Base64 throws IllegalArgumentException.
     */
    public static byte[] decryptBASE64(String key) {
        return android.util.Base64.decode(key, android.util.Base64.DEFAULT);
    }
}
