/*
 * Builds the zxing bit matrix with high error correction and a one-module margin, copies it pixel
 * by pixel into an ARGB bitmap, then optionally draws a logo scaled into the centre.
 */
package com.aldatra.plugins.heb_qrcode.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Draws a QR code (zxing) as a black-on-white bitmap. The content is written in byte mode as
 * ISO-8859-1, so a string made from raw bytes with that charset keeps its bytes; text that
 * ISO-8859-1 cannot hold is written as UTF-8. A logo, when
 * given, covers the middle fifth; the high error correction level keeps the code readable.
 */
public class QRCodeUtil {

    public static Bitmap createImage(String content, int width, int height, Bitmap logo) {
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        hints.put(EncodeHintType.MARGIN, 1);
        if (!StandardCharsets.ISO_8859_1.newEncoder().canEncode(content)) {
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        }
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
        } catch (WriterException e) {
            // Encoding failure, e.g. content too long for a QR code at level H, returns null, so
            // callers must check.
            e.printStackTrace();
            return null;
        }
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Row-major layout: pixel (x, y) sits at y * width + x; dark modules become opaque
                // black, light ones opaque white.
                pixels[y * width + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        if (logo != null) {
            // Example: a 500 x 500 code gives a 100 x 100 logo placed from (200, 200) to (300,
            // 300), one twenty-fifth of the area; the logo is stretched to that box whatever its
            // own proportions.
            int w = width / 5;
            int h = height / 5;
            Rect centre = new Rect((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2);
            new Canvas(bitmap).drawBitmap(logo, null, centre, null);
        }
        return bitmap;
    }
}
