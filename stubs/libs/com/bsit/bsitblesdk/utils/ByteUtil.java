/*
 * Stand-in for the hex helpers of the BSIT Bluetooth card-reader SDK, over the app's own
 * com.aldatra.weex.uitil.ByteUtils.
 */
package com.bsit.bsitblesdk.utils;

import com.aldatra.weex.uitil.ByteUtils;

public class ByteUtil {
    public static byte[] hexStr(String hex) {
        return ByteUtils.hexStringToBytes(hex);
    }

    public static String byte2HexStr(byte[] bytes) {
        return ByteUtils.bytesToHexString(bytes);
    }
}
