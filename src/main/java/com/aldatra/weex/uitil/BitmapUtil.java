/*
 * Same PNG-then-Base64 conversion as the QR code package's BitmapUtil; NO_WRAP keeps the text on
 * one line and PNG ignores the quality value.
 */
package com.aldatra.weex.uitil;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Pictures as Base64 text for the page's script.
 */
public class BitmapUtil {
    /** The bitmap as PNG, Base64 on one line. */
    public static String bitmap2Base64(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
