/*
 * Wraps a request body with fixed institution, merchant, city and version fields, plus a
 * timestamp-based serial number and the current date and time. It signs the resulting JSON text
 * with an RSA private key built from hex strings and posts everything as a single "data" form
 * field. verifiedSign checks a hex signature against a public key built the same way.
 */
package com.bm.nfccitycard.utils;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aldatra.weex.uitil.ByteUtils;
import com.aldatra.weex.uitil.DateTimeUtils;
import com.aldatra.weex.uitil.LogUtil;
import com.aldatra.weex.uitil.NetworkTools;
import com.aldatra.weex.uitil.RsaUtil;
import com.aldatra.weex.uitil.SignatureUtil;

import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class HebNetUtil {
    /** Settings: the signing key, hex modulus and private exponent. */
    public static String rsaModulus = "YOUR_RSA_MODULUS_HEX";
    public static String rsaPrivateExponent = "YOUR_RSA_PRIVATE_EXPONENT_HEX";

    public static void net(Context context, String url, JSONObject content, NetworkTools.NetResult callback) {
        // Writes into the caller's own content object, and these fields replace any keys of the
        // same name.
        content.put("instid", "10000002");//机构号
        content.put("mchntid", "100000020000001");//商户号
        content.put("city", "1500");//城市代码
        // The serial is a millisecond timestamp followed by an unpadded random number from 0 to
        // 999, so its length varies.
        content.put("syssesq", DateTimeUtils.getCurrentTime24SSS()+new Random().nextInt(1000));//随机流水号
        // The slices 0–8 and 8–14 assume a 14-character yyyyMMddHHmmss string.
        content.put("txndate", DateTimeUtils.getCurrentTime24().substring(0,8));//yyyyMMdd
        content.put("txntime", DateTimeUtils.getCurrentTime24().substring(8,14));//HHmmss
        content.put("version", "1.0.7");//版本号
        content.put("systemver", "0");
        String txninfo = JSON.toJSONString(content);
        JSONObject postParams = new JSONObject();
        postParams.put("txninfo", txninfo);
        try {
            // A signing failure is only printed, and the request is still posted without signcode.
            String signcode = HebNetUtil.signParam(txninfo, rsaModulus, rsaPrivateExponent);
            postParams.put("signcode", signcode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        final Map<String, String> params = new HashMap<String, String>();
        // The body is {"txninfo":"<json text>","signcode":"<hex>"}. txninfo is kept as a string so
        // that the signature covers exactly those bytes.
        String paramString = JSON.toJSONString(postParams);
        params.put("data", paramString);
        LogUtil.i(paramString);
        NetworkTools.netPost(url, params, callback);
    }

    public static String signParam(String text, String modulus, String exponent) throws Exception {
        // The key parts are parsed with radix 16, and the UTF-8 bytes of the text are signed and
        // returned as hex.
        RSAPrivateKey privateKey = RsaUtil.loadPrivateKey(modulus,
                exponent, 16);
        byte[] digest = SignatureUtil.signature(text.getBytes("utf-8"),
                privateKey, "");
        return ByteUtils.bytesToHexString(digest);
    }

    public static boolean verifiedSign(String originalText, String signedText,
                                    String modulus,
                                    String exponent) {
        // Any failure to load the key, decode the hex or verify the signature returns false.
        try {
            RSAPublicKey publickKey = RsaUtil.loadPublicKey(
                    modulus, exponent, 16);
            byte[] signedTextByte = ByteUtils.hexStringToBytes(signedText);
            return SignatureUtil.signVerified(originalText.getBytes("utf-8"),
                    signedTextByte, publickKey, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
