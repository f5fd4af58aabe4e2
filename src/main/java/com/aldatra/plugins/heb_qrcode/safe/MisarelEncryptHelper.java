/*
 * One static SM4-CBC routine serves both ways: encode encrypts the UTF-8 text and Base64-encodes
 * it on one line, decode undoes those steps in reverse order.
 */
package com.aldatra.plugins.heb_qrcode.safe;

import android.util.Base64;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Encrypts the stored QR code data (it holds the SM2 private key) with SM4-CBC, PKCS#7 padding,
 * as Base64 text. SM4 comes from BouncyCastle: the native com.misarel.CryptoTool library is not
 * available.
 */
public class MisarelEncryptHelper implements IEncryptHelper {

    /** Setting: the SM4 key, 16 bytes as UTF-8 text (a placeholder until the real key is set). */
    public static String key = "YOUR_SM4_KEY_16B";

    @Override
    public String encode(String text) {
        return Base64.encodeToString(crypt(true, text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    @Override
    public String decode(String text) {
        return new String(crypt(false, Base64.decode(text, Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }

    private static byte[] crypt(boolean encrypt, byte[] data) {
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new SM4Engine()));
        // The key is read from the static field on every call, so changing it affects all later
        // calls, and text encoded under an earlier key no longer decodes. The IV is fixed, so
        // encode and decode agree without storing one with the text.
        cipher.init(encrypt, new ParametersWithIV(new KeyParameter(key.getBytes(StandardCharsets.UTF_8)), new byte[16]));
        // getOutputSize is an upper bound: encrypting 20 or 16 bytes gives 32, while on decrypt
        // the padding removal leaves fewer bytes than allocated, hence the copyOf trim below.
        byte[] out = new byte[cipher.getOutputSize(data.length)];
        int length = cipher.processBytes(data, 0, data.length, out, 0);
        try {
            length += cipher.doFinal(out, length);
        } catch (InvalidCipherTextException e) {
            // A wrong key or damaged text surfaces here as bad padding; it is rethrown unchecked
            // because the interface methods declare no exceptions.
            throw new IllegalStateException(e);
        }
        return Arrays.copyOf(out, length);
    }
}
