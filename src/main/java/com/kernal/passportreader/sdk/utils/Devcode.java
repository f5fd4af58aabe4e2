package com.kernal.passportreader.sdk.utils;

/**
 * Public, static and non-final, so any code can replace the key at runtime.
 */
public class Devcode {
    // Please set the correct product key
    public static String devcode = "YOUR_DEVCODE";
}
