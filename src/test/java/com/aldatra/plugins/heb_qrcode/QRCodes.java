/*
 * Helps the QR tests. await waits for the answers a PluginHost collects from other threads, read
 * and bytes turn a drawn Base64 PNG back into the QR's raw byte segment, codeData builds
 * initQRCodeData's JSON with a matching MD5, and assertSigned splits an offline code into its
 * parts and verifies the signature. A typical check chains await, read, bytes and assertSigned.
 */
package com.aldatra.plugins.heb_qrcode;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.aldatra.offline_qrcode_lib.util.HexUtil;
import com.aldatra.plugins.heb_qrcode.util.SM2;
import com.bm.nfccitycard.PluginHost;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;

import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Test helper: reads the codes the QR plug-ins draw and checks the offline code's parts. */
public class QRCodes {

    /** Waits until the host has more than count answers (the plug-ins answer from other threads) and returns the last. */
    public static Object await(PluginHost host, int count) throws InterruptedException {
        // At most 500 rounds of 20 ms, about ten seconds. Each round runs what is queued on the
        // main looper, where answers posted back to it arrive. If the time runs out, the last
        // answer present is returned and the caller's assertion fails on it.
        for (int i = 0; i < 500 && host.answers.size() <= count; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return host.answers.get(host.answers.size() - 1);
    }

    /** Decodes a Base64 PNG of a QR or bar code. */
    public static Result read(Object base64Png) throws Exception {
        byte[] png = Base64.decode((String) base64Png, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // RGBLuminanceSource reads the ARGB pixels row by row, which is how getPixels wrote them,
        // with the bitmap's width as the stride.
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        try {
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)),
                    Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE));
        } catch (NotFoundException e) {
            // The logo over the middle can hide what the detector looks for; a scanner then reads
            // the plain module grid, which the error correction restores under the logo.
            return new MultiFormatReader().decode(new BinaryBitmap(new GlobalHistogramBinarizer(source)),
                    Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE));
        }
    }

    /** The raw bytes of a QR code's byte segment. */
    public static byte[] bytes(Result result) {
        // BYTE_SEGMENTS holds the raw bytes of each byte-mode segment, and only the first segment
        // is returned.
        return ((List<byte[]>) result.getResultMetadata().get(ResultMetadataType.BYTE_SEGMENTS)).get(0);
    }

    /** initQRCodeData's argument, with the MD5 the server gives over the fields and the app id. */
    public static String codeData(String expDate, String nums, String qrData, String appId) throws Exception {
        // The MD5 input is the fields joined without separators in this fixed order, with the app
        // id last, e.g. 20260101, 120000, 20991231235959, 5, 1, 60, 123456. The digest goes into
        // md5 as hex, so changing any field or the app id changes the MD5 a receiver recomputes.
        String text = "20260101" + "120000" + expDate + nums + "1" + "60" + appId;
        String md5 = HexUtil.bin2hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        return "{\"txndate\":\"20260101\",\"txntime\":\"120000\",\"expdate\":\"" + expDate + "\",\"qrnums\":\"" + nums
                + "\",\"qrgeneratemode\":\"1\",\"qrgeneratetime\":\"60\",\"qrdatalist\":[\"" + qrData + "\"],\"md5\":\"" + md5 + "\"}";
    }

    /** Checks code = data ‖ 4-byte time ‖ 0x15 ‖ SM2 signature (r‖s) of data ‖ time under the public key. */
    public static void assertSigned(byte[] code, byte[] data, String publicKeyHex) {
        // For the four-byte data of QRCodeHelperTest, the code is 4 + 4 + 1 + 64 = 73 bytes.
        assertEquals(data.length + 4 + 1 + 64, code.length);
        assertArrayEquals(data, Arrays.copyOfRange(code, 0, data.length));
        // The time is big-endian seconds. The top byte is masked into a long so that a value of
        // 0x80 or more stays positive: bytes 80 00 00 00 give 2147483648 rather than a negative
        // int.
        long seconds = ((code[data.length] & 0xFFL) << 24) | ((code[data.length + 1] & 0xFF) << 16)
                | ((code[data.length + 2] & 0xFF) << 8) | (code[data.length + 3] & 0xFF);
        // The stamp must be within a minute of the test's own clock.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - seconds) < 60);
        assertEquals(0x15, code[data.length + 4]);
        // The signed message is data followed by the time, without the 0x15 byte; everything after
        // that byte is the 64-byte signature.
        byte[] signed = Arrays.copyOf(code, data.length + 4);
        byte[] signature = Arrays.copyOfRange(code, data.length + 5, code.length);
        assertTrue(new SM2().verify(signed, signature, HexUtil.hex2bin(publicKeyHex)));
    }
}
