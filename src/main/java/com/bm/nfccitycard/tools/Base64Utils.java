/*
 * Decodes standard Base64 text with Android's Base64 class and its default flags.
 */
package com.bm.nfccitycard.tools;

import android.util.Base64;

/**
 * Base64 decoding of the keys that EncryptTool loads.
 */
public class Base64Utils {
    public static byte[] decode(String data) {
        return Base64.decode(data, Base64.DEFAULT);
    }
}
