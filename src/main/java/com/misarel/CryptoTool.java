package com.misarel;

/**
 * Static entry points into the native "misarel_crypto_tool" library. The Java side holds no state
 * of its own.
 */
public class CryptoTool {
    static {
        // This runs once when the class loads. Every native method below depends on it; if the
        // library fails to load, the class cannot be used.
        System.loadLibrary("misarel_crypto_tool");
    }

    public static native byte[] lsm4EncryptByteArr(byte[] src, String key, byte[] iv);

    public static native byte[] lsm4DecryptByteArr(byte[] src, String key, byte[] iv);

    public static native String lsm4EncryptStringWithBase64(String src, String key, byte[] iv);

    public static native String lsm4DecryptStringWithBase64(String src, String key, byte[] iv);
}
