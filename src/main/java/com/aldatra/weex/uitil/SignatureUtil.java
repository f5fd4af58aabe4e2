/*
 * Signs and verifies with a Signature, and encrypts or decrypts with a Cipher whose transformation
 * is built from three parts. Null or empty parts fall back to SHA1WithRSA for signatures and to
 * RSA, ECB and PKCS1Padding for the cipher.
 */
package com.aldatra.weex.uitil;

import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;

public class SignatureUtil {
    private final static String SIGNATURE_ALGORITHM = "SHA1WithRSA";

    public static byte[] signature(byte[] data, RSAPrivateKey privateKey, String algoram) throws Exception {
        Signature signature = Signature.getInstance((algoram == null || algoram.equals("")) ? SIGNATURE_ALGORITHM : algoram);
        signature.initSign(privateKey);
        signature.update(data);
        // The signature is as long as the key in bytes, e.g. 128 for a 1024-bit key.
        return signature.sign();
    }

    public static byte[] signature(String transname, String mode, String padding, RSAPublicKey publicKey, byte[] data) throws Exception {
        // This overload encrypts with the public key exactly as encrypt does; ("RSA", null, "")
        // yields "RSA/ECB/PKCS1Padding".
        Cipher cipher = Cipher.getInstance(((transname == null || transname.equals("")) ? "RSA" : transname) + "/" + ((mode == null || mode.equals("")) ? "ECB" : mode) + "/" + ((padding == null || padding.equals("")) ? "PKCS1Padding" : padding));
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return cipher.doFinal(data);
    }

    public static byte[] encrypt(String transname, String mode, String padding, RSAPublicKey publicKey, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance(((transname == null || transname.equals("")) ? "RSA" : transname) + "/" + ((mode == null || mode.equals("")) ? "ECB" : mode) + "/" + ((padding == null || padding.equals("")) ? "PKCS1Padding" : padding));
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        // With PKCS1Padding, doFinal takes at most the key size minus 11 bytes, e.g. 117 for a
        // 1024-bit key; longer data throws.
        return cipher.doFinal(data);
    }

    public static byte[] decrypt(String transname, String mode, String padding, RSAPublicKey publicKey, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance(((transname == null || transname.equals("")) ? "RSA" : transname) + "/" + ((mode == null || mode.equals("")) ? "ECB" : mode) + "/" + ((padding == null || padding.equals("")) ? "PKCS1Padding" : padding));
        cipher.init(Cipher.DECRYPT_MODE, publicKey);
        return cipher.doFinal(data);
    }

    public static byte[] decrypt(String transname, String mode, String padding, RSAPrivateKey privateKey, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance(((transname == null || transname.equals("")) ? "RSA" : transname) + "/" + ((mode == null || mode.equals("")) ? "ECB" : mode) + "/" + ((padding == null || padding.equals("")) ? "PKCS1Padding" : padding));
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        return cipher.doFinal(data);
    }

    public static boolean signVerified(byte[] data, byte[] sign, RSAPublicKey publicKey, String algoram) throws Exception {
        Signature signature = Signature.getInstance((algoram == null || algoram.equals("")) ? SIGNATURE_ALGORITHM : algoram);
        signature.initVerify(publicKey);
        signature.update(data);
        // False when the signature does not match; bytes that are not a well-formed signature may
        // throw instead.
        return signature.verify(sign);
    }
}
