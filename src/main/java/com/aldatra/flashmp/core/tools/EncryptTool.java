/*
 * RSA with a public key built from a hex modulus, SHA-1 handed to another module, and Triple DES
 * with a hex key; only DES3 drives Cipher directly.
 */
package com.aldatra.flashmp.core.tools;

import com.aldatra.weex.uitil.SignatureUtil;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 加解密工具：RSA公钥为十六进制模数（指数10001），3DES密钥为十六进制串
 */
public class EncryptTool {

    public static class RSA {

        /**
         * 公钥加密签名，返回十六进制串
         */
        public static String signWithPublicKey(String data, String modulus) throws Exception {
            // Encrypts the UTF-8 bytes under RSA/ECB/PKCS1Padding, so data may be at most the key
            // size minus 11 bytes, and the hex result is twice the key size, e.g. 256 characters
            // for a 1024-bit key.
            return StringTool.bytesToHexString(SignatureUtil.encrypt("RSA", "ECB", "PKCS1Padding", loadPublicKey(modulus), data.getBytes("UTF-8")));
        }

        public static byte[] decryptWithPublicKey(byte[] data, String modulus) throws Exception {
            return SignatureUtil.decrypt("RSA", "ECB", "PKCS1Padding", loadPublicKey(modulus), data);
        }

        private static RSAPublicKey loadPublicKey(String modulus) throws Exception {
            // The exponent is fixed at 0x10001 (65537); only the modulus varies.
            RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(modulus, 16), new BigInteger("10001", 16));
            return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(spec);
        }
    }

    public static class SHA {
        public static String sha1(String data) {
            // Fully qualified because that EncryptTool has the same simple name as this class.
            return com.bm.nfccitycard.tools.EncryptTool.SHA.sha1(data);
        }
    }

    public static class DES3 {

        public static byte[] encrypt(byte[] data, String key) throws Exception {
            return des3(Cipher.ENCRYPT_MODE, data, key);
        }

        public static byte[] decrypt(byte[] data, String key) throws Exception {
            return des3(Cipher.DECRYPT_MODE, data, key);
        }

        private static byte[] des3(int mode, byte[] data, String key) throws Exception {
            Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            // The hex key is decoded to raw bytes; PKCS5 padding fills 8-byte blocks, so 10 bytes
            // encrypt to 16 and 8 bytes also to 16.
            cipher.init(mode, new SecretKeySpec(StringTool.hexStringToBytes(key), "DESede"));
            return cipher.doFinal(data);
        }
    }
}
