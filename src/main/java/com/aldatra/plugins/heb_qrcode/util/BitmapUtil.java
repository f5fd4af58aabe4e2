/*
 * Bitmap to lossless PNG, then single-line Base64 (NO_WRAP, no line breaks); PNG ignores the
 * quality value of 100.
 */
package com.aldatra.plugins.heb_qrcode.util;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Bitmap to Base64 PNG text for the QR code modules.
 */
public class BitmapUtil {

    public static String bitmap2Base64(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
