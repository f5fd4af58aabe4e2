/*
 * Thin wrappers over BouncyCastle Hex.
 */
package com.aldatra.offline_qrcode_lib.util;

import org.bouncycastle.util.encoders.Hex;

/**
 * Hex text of byte arrays, for both QR code packages (upper case out, either case in).
 */
public class HexUtil {

    public static String bin2hex(byte[] data) {
        // Hex writes lower case, so the result is upper-cased: bytes 0x0a and 0xff give "0AFF".
        return Hex.toHexString(data).toUpperCase();
    }

    public static byte[] hex2bin(String hex) {
        return Hex.decode(hex);
    }
}
