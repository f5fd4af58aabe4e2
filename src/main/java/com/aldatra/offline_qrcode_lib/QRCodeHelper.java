/*
 * Keeps one batch of offline QR-code data per appId in private SharedPreferences and turns an
 * entry into a signed code on demand. The calls are meant to run in order: getPublicKey creates
 * the SM2 key pair held in memory. Next, initQRCodeData checks an MD5 over the supplied fields and
 * stores them with both keys. Then each generateCode call signs the first entry plus the current
 * time and lowers the stored count by one. The stored JSON always passes through the encrypt
 * helper on write and on read.
 */
package com.aldatra.offline_qrcode_lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.aldatra.plugins.heb_qrcode.safe.MisarelEncryptHelper;
import com.aldatra.plugins.heb_qrcode.safe.IEncryptHelper;
import com.aldatra.plugins.heb_qrcode.util.Base64;
import com.aldatra.offline_qrcode_lib.util.HexUtil;
import com.aldatra.plugins.heb_qrcode.util.MD5;
import com.aldatra.plugins.heb_qrcode.util.SM2;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * to generate qrcode at offline mode
 */
public final class QRCodeHelper {
    Context context;
    /**
     * One preferences file per appId, named appId plus "-offline_qrcode_lib"; all state lives
     * under the single key "qrCodeData".
     */
    private SharedPreferences sharedPreferences;

    String appId;

    /**
     * Static, so every instance uses the helper made by the most recent constructor call.
     */
    private static IEncryptHelper encryptHelper;

    /**
     * Set by getPublicKey. When either is null, generate rebuilds both from the hex keys saved by
     * initQRCodeData, as happens in a fresh instance.
     */
    SM2 sm2;
    AsymmetricCipherKeyPair keyPair;

    public QRCodeHelper(Context context, String appId) {
        this.context = context;
        this.appId = appId;
        sharedPreferences = context.getSharedPreferences(appId.concat("-offline_qrcode_lib"), Context.MODE_PRIVATE);

        encryptHelper = new MisarelEncryptHelper();
    }

    /**
     * get public key of terminal
     *
     * @return
     */
    public String getPublicKey() throws Exception {
        try {
            sm2 = new SM2();
            // Up to ten tries for a non-null pair; the first non-null pair ends the loop.
            for (int i = 0; i < 10; i++) {
                keyPair = sm2.generateKeyPair();
                if (keyPair != null) {
                    break;
                }
            }

            return bytes2HexString(sm2.getPublicKey(keyPair));
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure becomes a RuntimeException with a fixed message; the cause is only
            // printed.
            throw new RuntimeException("getPublicKey error!");
        }
    }

    /**
     * md5 = MD5(qrcode + qrcodeExt + expDate + availableCount + generateMode + generateTime + appId)
     *
     * @param qrcode
     * @param qrcodeExt
     * @param expDate
     * @param availableCount
     * @param generateMode
     * @param generateTime
     * @param qrCodeDataList
     * @param md5
     */
    public void initQRCodeData(String qrcode, String qrcodeExt, String expDate, String availableCount, String generateMode, String generateTime, String[] qrCodeDataList, String md5) throws Exception {
        if (TextUtils.isEmpty(appId)) {
            throw new NullPointerException("appId is empty!");
        }

        //check md5
        String srcMd5 = null;
        try {
            // The hash covers the fields in this fixed order followed by appId, and the hex digest
            // is compared ignoring case. A null argument makes concat throw NullPointerException,
            // which is reported as a parameter error.
            srcMd5 = MD5.getMessageDigest(qrcode.concat(qrcodeExt).concat(expDate).concat(availableCount).concat(generateMode).concat(generateTime).concat(appId).getBytes());
            if (!srcMd5.equalsIgnoreCase(md5)) {
                throw new RuntimeException("data may have been modify!");
            }
        } catch (NullPointerException npe) {
            npe.printStackTrace();
            throw new RuntimeException("param must not be null!");
        }

        // qrcode and qrcodeExt take part only in the MD5 check and are not stored.
        JSONObject jo = new JSONObject();
        jo.put("expDate", expDate);
        jo.put("num", availableCount);
        jo.put("generateMode", generateMode);
        jo.put("generateTime", generateTime);

        jo.put("md5", md5);
        // Both keys are saved as uppercase hex so that generate can rebuild the pair later. They
        // come from the pair created by getPublicKey on this instance.
        jo.put("privateKey", bytes2HexString(sm2.getPrivateKey(keyPair)));
        jo.put("publicKey", bytes2HexString(sm2.getPublicKey(keyPair)));

        StringBuilder dataList = new StringBuilder();
        // Entries are joined with commas and the trailing comma is cut, so {"a","b"} is stored as
        // "a,b". Entries must therefore contain no commas.
        for (String item : qrCodeDataList) {
            dataList.append(item).append(",");
        }
        String s = dataList.toString();
        jo.put("qrCodeDataList", s.substring(0, s.length() - 1));

        // Replaces any batch stored before.
        saveQRCodeJo(jo);
    }


    /**
     * generate qrcode data
     *
     * @return
     */
    public String generateCode() throws Exception {
        JSONObject jo = getQRCodeJo();

        String expDate = jo.getString("expDate");
        // The current time is formatted and parsed again so both dates have whole-second
        // precision. Since only before() rejects, an expiry equal to the current second still
        // passes.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        Date expiry = sdf.parse(expDate);
        Date now = sdf.parse(sdf.format(new Date()));

        if (expiry.before(now)) {
            throw new RuntimeException("qrcode is timeout!");
        }

        // get available
        int enableQRCodeNum = getEnableQRCodeNum();
        // Also 0 when nothing is stored or parsing fails.
        if (enableQRCodeNum <= 0) {
            throw new RuntimeException("enable qrcode is empty!");
        }

        // 1.get data
        String[] dataList = jo.optString("qrCodeDataList").split(",");
        if (dataList.length <= 0) {
            throw new RuntimeException("param qrDataList is error!");
        }

        // 2.generate
        byte[] generate = generate(dataList[0]);
        System.out.println("[data]:" + HexUtil.bin2hex(generate));

        // ISO-8859-1 maps each byte to one char in 0–255, so the binary data carries over into the
        // String byte for byte.
        return new String(generate, Charset.forName("ISO-8859-1"));
    }

    private byte[] generate(String key) {
        try {
            // 0.get data
            JSONObject jo = getQRCodeJo();
            String generateTime = jo.getString("generateTime");

            // 1.get current timestamp
            long timestamp = Long.parseLong(String.valueOf(System.currentTimeMillis()).substring(0, 10));

            // 2.decode the base64 qrcode data
            byte[] bRc4 = Base64.decryptBASE64(key);

            // 3.bTime = hex(timestamp), 4 bytes reserved for it
            byte[] bTime = hexString2Bytes(Long.toHexString(timestamp));
            byte[] bCode = new byte[bRc4.length + 4];
            System.arraycopy(bRc4, 0, bCode, 0, bRc4.length);
            System.arraycopy(bTime, 0, bCode, bRc4.length, bTime.length);

            // 4.ECC_SIGN = ECC_SIGN(code)
            byte[] bEcc_sign;
            String pri_key;
            // Without a pair in memory, the pair is rebuilt from the stored hex keys; otherwise
            // the in-memory keys are used and pri_key is refreshed from them.
            if (sm2 == null || keyPair == null) {
                pri_key = jo.optString("privateKey");
                String pub_key = jo.optString("publicKey");

                sm2 = new SM2();
                keyPair = sm2.generateKeyPair(hexString2Bytes(pri_key), hexString2Bytes(pub_key));

            } else {
                pri_key = bytes2HexString(sm2.getPrivateKey(keyPair));
                String pub_key = bytes2HexString(sm2.getPublicKey(keyPair));
            }


            if (TextUtils.isEmpty(pri_key)) {
                throw new RuntimeException("privateKey is empty,please getPublicKey first!");
            }

            // A single byte parsed from hex "15" is placed in front of the signature.
            byte[] bNum = hexString2Bytes("15");

            // The signature covers bCode, the decoded entry followed by the time bytes.
            bEcc_sign = sm2.sign(bCode, keyPair);
            byte[] bSign = new byte[bNum.length + bEcc_sign.length];
            System.out.println("sign:" + bytes2HexString(bEcc_sign));

            System.arraycopy(bNum, 0, bSign, 0, bNum.length);
            System.arraycopy(bEcc_sign, 0, bSign, bNum.length, bEcc_sign.length);

            // 5.result
            byte[] data = new byte[bCode.length + bSign.length];

            System.arraycopy(bCode, 0, data, 0, bCode.length);
            System.arraycopy(bSign, 0, data, bCode.length, bSign.length);

            //save jo
            jo.put("num", String.valueOf(Integer.parseInt(jo.optString("num"))-1));
            saveQRCodeJo(jo);
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure in the steps above, such as missing stored keys or bad Base64, becomes
            // this fixed-message exception.
            throw new RuntimeException("generate error!");
        }
    }

    /**
     * Returns the stored count, or 0 if the data has expired. It also returns 0 on any error, such
     * as no data stored yet, because getString throws for a missing key.
     */
    public int getEnableQRCodeNum() {
        try {
            JSONObject jo = getQRCodeJo();
            String numStr = jo.getString("num");
            String expDate = jo.getString("expDate");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            Date expiry = sdf.parse(expDate);
            Date now = sdf.parse(sdf.format(new Date()));

            if (expiry.before(now)) {
                return 0;
            } else {
                return Integer.parseInt(numStr);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public void clearData() {
        // Removes only the stored batch; sm2 and keyPair in memory are kept.
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.remove("qrCodeData");
        edit.apply();
    }

    private void saveQRCodeJo(JSONObject jo) {
        SharedPreferences.Editor edit = sharedPreferences.edit();
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // a following getQRCodeJo sees the new data.
        edit.putString("qrCodeData", encryptHelper.encode(jo.toString()));
        edit.apply();
    }

    private JSONObject getQRCodeJo() throws JSONException {
        String joStr = sharedPreferences.getString("qrCodeData", "");
        // With nothing stored, this returns an empty object, so later getString calls throw
        // JSONException.
        return TextUtils.isEmpty(joStr) ? new JSONObject() : new JSONObject(encryptHelper.decode(joStr));
    }


    /**
     * byte to hex
     *
     * @param src
     * @return
     */
    private String bytes2HexString(byte[] src) {
        String result = "";
        String tmp = "";
        for (int i = 0; i < src.length; i++) {
            // The mask & 0xFF keeps negative bytes from sign-extending. Single-digit values are
            // padded, so 0x0A gives "0A".
            tmp = Integer.toHexString(src[i] & 0xFF);
            if (tmp.length() == 1) {
                result += '0';
            }
            result += tmp.toUpperCase();
        }
        return result;
    }

    /**
     * hex to byte
     *
     * @param s hex string
     * @return
     */
    private static byte[] hexString2Bytes(String s) {
        // Two characters make one byte, high nibble first, so "1A" gives 0x1A. An odd length
        // throws IllegalArgumentException.
        char[] chars = s.toCharArray();
        int len = chars.length;
        if ((len & 1) != 0) {
            throw new IllegalArgumentException(
                    "Odd number of characters: " + s);
        }
        byte[] data = new byte[len >> 1];
        int i = 0;
        for (int j = 0; i < len; j++) {
            // Character.digit returns -1 for a non-hex char, which stays negative after the shift
            // here or the OR below, so each check catches it.
            int f = Character.digit(chars[i], 16) << 4;
            if (f < 0) {
                throw new IllegalArgumentException(
                        "Illegal hex: " + chars[i]);
            }
            i++;
            f = f | Character.digit(chars[i], 16);
            if (f < 0) {
                throw new IllegalArgumentException(
                        "Illegal hex: " + chars[i]);
            }
            i++;
            data[j] = ((byte) (f & 0xFF));
        }
        return data;
    }
}
