/*
 * Static helpers for symmetric ciphers, digests and RSA, grouped as nested classes with no shared
 * state. DES3 and AES turn a string key into raw key bytes with UTF-8, run ECB with PKCS5 padding,
 * and catch every error by returning null. MD5 and SHA produce hex strings. RSA loads Base64 keys
 * as PKCS#8 private or X.509 public keys. It then either does chunked PKCS#1 encryption and
 * decryption itself or hands the loaded key to SignatureUtil, and key-load errors propagate as an
 * Exception carrying a short message.
 */
package com.bm.nfccitycard.tools;

import android.os.Build;

import com.aldatra.weex.uitil.SignatureUtil;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * 加解密算法工具类
 *
 */
public class EncryptTool {

    public static class DES3 {

        public static final String CIPHER_ALGORITHM = "DESede/ECB/PKCS5Padding";
        private final static String Algorithm = "DESede";

        /**
         * 3DES加密
         *
         * @param plainBytes
         * @return
         */
        public static byte[] encrypt(byte[] plainBytes, String key) {
            //key要求为24字节
            SecretKey deskey = null;
            Cipher cipher = null;
            byte[] encryptByte = null;
            try {
                // The UTF-8 bytes of key are used directly as the DESede key; any failure,
                // including a key the cipher rejects, is printed and null returned.
                byte[] keyData = key.getBytes(Charset.forName("UTF-8"));
                deskey = new SecretKeySpec(keyData, Algorithm);
                cipher = Cipher.getInstance(CIPHER_ALGORITHM);
                cipher.init(Cipher.ENCRYPT_MODE, deskey);
                encryptByte = cipher.doFinal(plainBytes);
            } catch (NoSuchAlgorithmException e1) {
                e1.printStackTrace();
            } catch (NoSuchPaddingException e2) {
                e2.printStackTrace();
            } catch (Exception e3) {
                e3.printStackTrace();
            }
            return encryptByte;
        }

        /**
         * 3DES解密
         *
         * @param encryptBytes
         * @return
         */
        public static byte[] decrypt(byte[] encryptBytes, String key) {

            byte[] decryptByte = null;
            SecretKey deskey = null;
            Cipher cipher = null;
            try {
                // Needs the same key string used by encrypt; on any key, padding or cipher failure
                // the stack trace is printed and null returned.
                byte[] keyData = key.getBytes(Charset.forName("UTF-8"));
                deskey = new SecretKeySpec(keyData, Algorithm);
                cipher = Cipher.getInstance(CIPHER_ALGORITHM);
                cipher.init(Cipher.DECRYPT_MODE, deskey);
                decryptByte = cipher.doFinal(encryptBytes);
            } catch (NoSuchAlgorithmException e1) {
                e1.printStackTrace();
            } catch (NoSuchPaddingException e2) {
                e2.printStackTrace();
            } catch (Exception e3) {
                e3.printStackTrace();
            }
            return decryptByte;
        }

    }

    public static class MD5 {

        /**
         * MD5方法
         *
         * @param str
         *            待加密字符串
         * @param length
         *            生成的字符串长度： 16， 32
         * @return
         * @throws Exception
         */
        public static String md5(String str, int length) throws Exception {
            // str.getBytes() uses the platform default charset, so the digest of non-ASCII text
            // depends on that charset.
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(str.getBytes());// update处理
            byte[] encryption = md5.digest();// 返回的是byet[]，要转化为String存储比较方便
            StringBuffer strBuf = new StringBuffer("");
            for (int i = 0; i < encryption.length; i++) {
                // Java bytes are signed, so -1 becomes 255 and prints ff. Values below 16 get a
                // leading zero, so 10 prints 0a and every byte gives exactly two hex digits, 32 in
                // all.
                int value = encryption[i];
                if (value < 0) {
                    value += 256;
                }
                if (value < 16) {
                    strBuf.append("0");
                }
                strBuf.append(Integer.toHexString(value));
            }
            String stmp = strBuf.toString();
            if (length == 32) {
                return stmp;
            } else if (length == 16) {
                // The 16-character form is hex characters 8 through 23, the middle half of the
                // 32-character digest.
                return stmp.substring(8, 24);// 16位的加密
            } else {
                // Any length other than 16 or 32 throws.
                throw new RuntimeException();
            }
        }

    }

    public static class SHA {
        /**
         * When the optional flag's first element is true, the bin2hex output is returned
         * unchanged; otherwise it is lowercased. Any failure returns the string ERROR instead of
         * throwing.
         */
        public static String sha1(String decript, boolean... upperCase) {
            try {
                MessageDigest digest = java.security.MessageDigest
                        .getInstance("SHA-1");
                digest.update(decript.getBytes());
                byte messageDigest[] = digest.digest();
                // Create Hex String
                if (upperCase.length > 0 && upperCase[0])
                    return StringTool.bin2hex(messageDigest);
                else
                    return StringTool.bin2hex(messageDigest).toLowerCase();
            } catch (Exception e) {
                return "ERROR";
            }
        }
    }

    public static class RSA {
        private static String RSA_KEY_TYPE = "RSA";
        /**
         * 117 is the 128-byte block of a 1024-bit key minus the 11 bytes PKCS#1 v1.5 padding
         * needs, and 128 is the full ciphertext block, so both limits assume a 1024-bit key.
         */
        private static final int MAX_ENCRYPT_BLOCK = 117;
        private static final int MAX_DECRYPT_BLOCK = 128;

        public static String signWithPrivateKey(String data, String privateKeyData, String exponent) throws Exception {
            RSAPrivateKey privateKey = loadPrivateKey(privateKeyData, exponent, 16);
            // SignatureUtil signs the UTF-8 bytes of data with the loaded PKCS#8 key, and the
            // signature is returned as hex; validWithPublicKey checks a hex signature of this
            // form.
            return StringTool.bytesToHexString(SignatureUtil.signature(data.getBytes("utf-8"), privateKey, ""));
        }

        /**
         * Going by the code, this encrypts. The platform-default bytes of data are split into
         * blocks of at most 117 bytes, each block is encrypted separately, and the 128-byte
         * results are concatenated. For example, 300 bytes go in as 117, 117 and 66 and come out
         * as 384 bytes. A key-load failure throws, but a cipher failure returns null.
         */
        public static byte[] signWithPublicKey(String data, String publicKeyData) throws Exception {
            RSAPublicKey publicKey = loadPublicKey(publicKeyData, "10001", 16);
            try {
                //加密算法
                Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                c.init(Cipher.ENCRYPT_MODE, publicKey);//初始化加密器
                byte[] inputArray = data.getBytes();
                int inputLength = inputArray.length;
                int offSet;
                //对数据进行分段加密
                ByteArrayOutputStream bops = new ByteArrayOutputStream((inputLength + MAX_ENCRYPT_BLOCK - 1) / MAX_ENCRYPT_BLOCK * MAX_ENCRYPT_BLOCK);
                for (offSet = 0; offSet < inputArray.length; offSet += MAX_ENCRYPT_BLOCK) {
                    inputLength = inputArray.length - offSet;
                    if (inputLength > MAX_ENCRYPT_BLOCK) {
                        inputLength = MAX_ENCRYPT_BLOCK;
                    }
                    byte[] encryptedData = c.doFinal(inputArray, offSet, inputLength);
                    bops.write(encryptedData);
                }
                //关闭流
                bops.close();
                return bops.toByteArray();

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        public static byte[] signWithPublicKey(byte[] data, String publicKeyData) throws Exception {
            RSAPublicKey publicKey = loadPublicKey(publicKeyData, "10001", 16);
            return SignatureUtil.signature("RSA", "ECB", "PKCS1Padding", publicKey, data);
        }

        public static byte[] decryptWithPublicKey(byte[] data, String publicKeyData) throws Exception {
            RSAPublicKey publicKey = loadPublicKey(publicKeyData, "10001", 16);
            return SignatureUtil.decrypt("RSA", "ECB", "PKCS1Padding", publicKey, data);
        }

        public static byte[] encryptWithPublicKey(byte[] data, String publicKeyData) throws Exception {
            RSAPublicKey publicKey = loadPublicKey(publicKeyData, "10001", 16);
            return SignatureUtil.encrypt("RSA", "ECB", "PKCS1Padding", publicKey, data);
        }

        /**
         * Reverses the chunked encryption above. Input is consumed in 128-byte blocks, each block
         * is decrypted alone, and the plain parts are concatenated, so 384 bytes decrypt as three
         * blocks. Any cipher error returns null.
         */
        public static byte[] decryptWithPrivateKey(byte[] data, String privateKeyData) throws Exception {
            RSAPrivateKey privateKey = loadPrivateKey(privateKeyData, "10001", 16);
            try {
                Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                c.init(Cipher.DECRYPT_MODE, privateKey);
                int inputLength = data.length;
                //offset 用于表示切割数组的下边界
                int offset = 0;
                byte[] cache;
                int i = 0;

                ByteArrayOutputStream bos = new ByteArrayOutputStream((inputLength + MAX_DECRYPT_BLOCK - 1) / MAX_DECRYPT_BLOCK * MAX_DECRYPT_BLOCK);
                //对数据进行分段解密
                while (inputLength - offset > 0) {
                    if (inputLength - offset > MAX_DECRYPT_BLOCK) {
                        cache = c.doFinal(data, offset, MAX_DECRYPT_BLOCK);
                    } else {
                        cache = c.doFinal(data, offset, inputLength - offset);
                    }
                    bos.write(cache);
                    // Offset is derived from the block index as i*128 rather than from the bytes
                    // returned, so each round starts at the next ciphertext block.
                    offset = ++i * MAX_DECRYPT_BLOCK;
                }
                //关闭流
                bos.close();
                return bos.toByteArray();
            } catch (Exception e) {
                // 解密失败返回
                return null;
            }
        }

        public static boolean validWithPublicKey(String data, String sign, String publicKeyData) throws Exception {
            RSAPublicKey publicKey = loadPublicKey(publicKeyData, "10001", 16);
            // The signature is hex-decoded before SignatureUtil verifies it against the UTF-8
            // bytes of data.
            return SignatureUtil.signVerified(data.getBytes("utf-8"), StringTool.hex2bin(sign), publicKey, "");
        }

        public static RSAPrivateKey loadPrivateKey(String key, String exponent, int radix) throws Exception {
            try {
                //通过PKCS#8编码的Key 指令获得一个私钥
                byte[] buffer = Base64Utils.decode(key);
                //base64编码的私钥
                PKCS8EncodedKeySpec pKCS8EncodedKeySpec = new PKCS8EncodedKeySpec(buffer);
                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                return (RSAPrivateKey) keyFactory.generatePrivate(pKCS8EncodedKeySpec);
            } catch (NoSuchAlgorithmException e) {
                throw new Exception("无此算法");
            } catch (InvalidKeySpecException e) {
                throw new Exception("私钥非法");
            } catch (NullPointerException e) {
                throw new Exception("私钥数据为空");
            }
        }

        private static RSAPublicKey loadPublicKey(String key, String exponent, int radix) throws Exception {
            try {
                // Same pattern for Base64 X.509 public-key data; the method is private, so only
                // this class's methods load public keys.
                byte[] buffer = Base64Utils.decode(key);
                X509EncodedKeySpec keySpec = new X509EncodedKeySpec(buffer);
                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                return (RSAPublicKey) keyFactory.generatePublic(keySpec);
            } catch (NoSuchAlgorithmException e) {
                throw new Exception("无此算法");
            } catch (InvalidKeySpecException e) {
                throw new Exception("公钥非法");
            } catch (NullPointerException e) {
                throw new Exception("公钥数据为空");
            }
        }
    }

    public static class AES {

        /**
         * AES加密
         *
         * @param source 需要加密的源字符串
         * @param key    密钥
         * @return java.lang.String
         */
        public static String encrypt(String source, String key) {
            try {
                byte[] src = source.getBytes("UTF-8");
                // AES needs 16, 24 or 32 key bytes after UTF-8 encoding; any other length, or any
                // other failure, returns null.
                byte[] keyBt = key.getBytes("UTF-8");
                SecretKey secretKey = new SecretKeySpec(keyBt, "AES");
                Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, secretKey);
                byte[] cipherBytes = cipher.doFinal(src);
                // Both branches produce unwrapped standard Base64, so the output is the same on
                // every API level; java.util.Base64 is available only from API 26.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    return Base64.getEncoder().encodeToString(cipherBytes);
                }
                return  new String(android.util.Base64.encode(cipherBytes,  android.util.Base64.NO_WRAP),"UTF-8");
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * AES解密
         *
         * @param source 加密后的字符串（base64编码）
         * @param key    密钥
         * @return
         */
        public static String decrypt(String source, String key) {
            try {
                byte[] src;
                // Input must be the Base64 form that encrypt returns; invalid Base64, a wrong key
                // or bad padding all return null.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    src = Base64.getDecoder().decode(source);
                }else{
                    src= android.util.Base64.decode(source,android.util.Base64.DEFAULT);
                }
                byte[] keyBt = key.getBytes("UTF-8");
                SecretKey secretKey = new SecretKeySpec(keyBt, "AES");
                Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, secretKey);
                byte[] plainBytes = cipher.doFinal(src);
                // Plaintext is decoded as UTF-8, matching the encoding encrypt applied to the
                // source.
                return new String(plainBytes, "UTF-8");
            } catch (Exception e) {
                return null;
            }
        }
    }
}
