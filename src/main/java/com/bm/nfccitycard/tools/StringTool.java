/*
 * Thin aliases over ByteUtils: bin2hex and bytesToHexString are the same conversion, and hex2bin
 * is its reverse.
 */
package com.bm.nfccitycard.tools;

import com.aldatra.weex.uitil.ByteUtils;

/**
 * Hex helpers of EncryptTool, over the hex code of ByteUtils.
 */
public class StringTool {
    public static String bin2hex(byte[] data) {
        return ByteUtils.bytesToHexString(data);
    }

    public static String bytesToHexString(byte[] data) {
        return ByteUtils.bytesToHexString(data);
    }

    public static byte[] hex2bin(String hex) {
        return ByteUtils.hexStringToBytes(hex);
    }
}
