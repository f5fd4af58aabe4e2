/*
 * RSA signing with a key given as hex text.
 */
package com.aldatra.offline_qrcode_lib.util;

import com.aldatra.weex.uitil.ByteUtils;
import com.aldatra.weex.uitil.RsaUtil;
import com.aldatra.weex.uitil.SignatureUtil;

/**
 * Signing for the ticket server: keys are given as hex modulus and exponent (unlike the Base64
 * keys of com.bm.nfccitycard.tools.EncryptTool).
 */
public class EncryptTool {
    public static class RSA {
        /** SHA1withRSA over the UTF-8 bytes of data, as hex. */
        public static String signWithPrivateKey(String data, String modulus, String exponent) throws Exception {
            // The empty algorithm name makes SignatureUtil fall back to SHA1WithRSA; modulus and
            // exponent are parsed as hex (radix 16), and the signature bytes come back as hex
            // text.
            return ByteUtils.bytesToHexString(SignatureUtil.signature(data.getBytes("utf-8"),
                    RsaUtil.loadPrivateKey(modulus, exponent, 16), ""));
        }
    }
}
