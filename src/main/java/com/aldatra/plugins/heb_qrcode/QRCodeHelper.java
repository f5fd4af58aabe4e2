/*
 * Keeps offline QR code data on the device and signs codes from it. getPublicKey makes an SM2 key
 * pair and returns its public half in hex. initQRCodeData checks an MD5 digest of the issued
 * parameters and saves them, with both keys, as JSON encrypted by encryptHelper in a private
 * preferences file. generateCode checks the expiry and the remaining count, then signs the first
 * stored code together with the current time and lowers the count. getEnableQRCodeNum and
 * clearData read and reset that same stored record.
 */
package com.aldatra.plugins.heb_qrcode;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.aldatra.plugins.heb_qrcode.safe.MisarelEncryptHelper;
import com.aldatra.plugins.heb_qrcode.safe.IEncryptHelper;
import com.aldatra.plugins.heb_qrcode.util.Base64;
import com.aldatra.offline_qrcode_lib.util.HexUtil;
import com.aldatra.plugins.heb_qrcode.util.MD5;
import com.aldatra.plugins.heb_qrcode.util.SM2;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.json.JSONException;
import org.json.JSONObject;

public final class QRCodeHelper
{

    Context context;

    String appId;

    /**
     * Held only in memory after getPublicKey; generate rebuilds the pair from the stored hex keys
     * when it is null.
     */
    AsymmetricCipherKeyPair keyPair;

    private static IEncryptHelper encryptHelper;

    private SharedPreferences sharedPreferences;

    SM2 sm2;
    public QRCodeHelper(Context context, String appId) {

        this.context = context;
        this.appId = appId;

        // With appId "123456", the preferences file is named "123456-offline_qrcode_lib".
        String fileName = appId.concat("-offline_qrcode_lib");
        sharedPreferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        encryptHelper = new MisarelEncryptHelper();
    }

    /**
     * 获取公钥，用户于生成二维码的公钥加密
     * @return string
     * @throws Exception
     */
    public String getPublicKey ()
            throws Exception {

        try {
            sm2 = new SM2();

            // The loop tries at most ten times and stops early once generateKeyPair returns a
            // non-null pair; after the tenth try it exits whatever the result.
            int times = 0;
            while (true) {
                times +=1;
                keyPair = sm2.generateKeyPair();
                if (times >= 10) {
                    break;
                }
                if (keyPair != null) {
                    break;
                }
            }

            byte[] bytes = sm2.getPublicKey(keyPair);
            return bytes2HexString(bytes);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure is replaced by this one message, so callers cannot tell causes apart.
            throw new RuntimeException("getPublicKey error!");
        }
    }

    public void initQRCodeData (String txnDate, String txnTime, String expDate, String qrNums, String qrGenerateMode,
                                String qrGenerateTime, String[] qrDataList, String md5) throws Exception {

        // Requires a prior getPublicKey on this same instance, because sm2 and keyPair are read
        // further down.
        if (TextUtils.isEmpty(appId)) {
            throw new NullPointerException("appId is empty!");
        }

        try {
            // The digest covers the fields in this fixed order, with appId appended last, so the
            // issuer must concatenate them in the same order.
            String text = txnDate.concat(txnTime).concat(expDate).concat(qrNums).concat(qrGenerateMode)
                    .concat(qrGenerateTime).concat(appId);
            String messageDigest = MD5.getMessageDigest(text.getBytes());

            // The comparison ignores case, so an upper-case or lower-case hex digest both match.
            if (! messageDigest.equalsIgnoreCase(md5)) {
                throw new RuntimeException("data may have been modify!");
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            throw new RuntimeException("param must not be null!");
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("expDate", expDate);
        jsonObject.put("num", qrNums);
        jsonObject.put("generateMode", qrGenerateMode);
        jsonObject.put("generateTime", qrGenerateTime);
        jsonObject.put("md5", md5);
        byte[] privateKey = sm2.getPrivateKey(keyPair);
        jsonObject.put("privateKey", bytes2HexString(privateKey));
        byte[] publicKey = sm2.getPublicKey(keyPair);
        jsonObject.put("publicKey", bytes2HexString(publicKey));

        StringBuilder builder = new StringBuilder();
        // For the input ["a","b"], the builder holds "a,b,", and the trailing comma is cut off to
        // store "a,b".
        for (String s : qrDataList) {
            builder.append(s).append(",");
        }
        String listStr = builder.toString();
        jsonObject.put("qrCodeDataList", listStr.substring(0, listStr.length() -1));

        // Saving replaces any earlier record, which also resets the count to qrNums.
        saveQRCodeJo(jsonObject);
    }

    /**
     * 生成脱机码
     * @return 待生成二维码的data
     */
    public String generateCode () throws Exception {

        JSONObject qrCodeJo = getQRCodeJo();

        String expDate = qrCodeJo.getString("expDate");
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        // Both sides go through the same format, so the current time is cut to whole seconds. An
        // expiry equal to the current second is not "before" it and still counts as valid.
        if (format.parse(expDate).before(format.parse(format.format(new Date())))) {
            throw new RuntimeException("qrcode is timeout!");
        }

        if (getEnableQRCodeNum() <= 0) {
            throw new RuntimeException("enable qrcode is empty!");
        }

        String qrDataList = qrCodeJo.optString("qrCodeDataList");
        String[] strings = qrDataList.split(",");
        if (strings.length <= 0) {
            throw new RuntimeException("param qrDataList is error!");
        }

        // Only the first list entry is ever used; each call changes just the stored num.
        byte[] generate = generate(strings[0]);
        // The hex form is used only for the log line.
        String s = HexUtil.bin2hex(generate);
        System.out.println("[data]:" + s);

        // ISO-8859-1 maps each byte 0–255 to exactly one char, so the binary payload survives as a
        // String for the image encoder.
        return new String(generate, StandardCharsets.ISO_8859_1);
    }

    public String  genOnlineQRCode (String qrCodeDataBase64) {
        try {
            byte[] bytes = Base64.decryptBASE64(qrCodeDataBase64);

            return new String(bytes, StandardCharsets.ISO_8859_1);
        } catch (Exception e) {

            e.printStackTrace();
        }
        return "";
    }


    /**
     * 生成二维码流程
     *  保存二维码key和data
     *
     * @param qrCodeData 联网二维码码文
     * @return byte
     */
    private byte[] generate (String qrCodeData) {
        try {
            JSONObject jsonObject = getQRCodeJo();
            String generateTime = jsonObject.getString("generateTime");

            long time = System.currentTimeMillis();
            String timeStr = String.valueOf(time);
            // A 13-digit millisecond value keeps its first 10 digits, which are the whole seconds.
            timeStr = timeStr.substring(0, 10);
            long seconds = Long.parseLong(timeStr);
            byte[] qrCodeBytes = Base64.decryptBASE64(qrCodeData);
            // A seconds value of eight hex digits becomes four bytes, filling the four extra slots
            // reserved in part1.
            byte[] generateTimeBinary = hexString2Bytes(Long.toHexString(seconds));

            int length = qrCodeBytes.length;
            byte[] part1 = new byte[length + 4];
            System.arraycopy(qrCodeBytes, 0, part1, 0, qrCodeBytes.length);
            System.arraycopy(generateTimeBinary, 0, part1, qrCodeBytes.length, generateTimeBinary.length);

            String privateKeyStr = "";
            // If this instance still holds the pair from getPublicKey, that pair is used.
            // Otherwise the pair is rebuilt from the hex keys saved by initQRCodeData, as in a new
            // helper after a restart.
            if (sm2 != null && keyPair != null) {
                privateKeyStr = bytes2HexString(sm2.getPrivateKey(keyPair));
                String publicKeyStr = bytes2HexString(sm2.getPublicKey(keyPair));

            } else {
                privateKeyStr = jsonObject.optString("privateKey");
                String publicKeyStr = jsonObject.optString("publicKey");
                sm2 = new SM2();
                keyPair = sm2.generateKeyPair(hexString2Bytes(privateKeyStr), hexString2Bytes(publicKeyStr));
            }

            if (TextUtils.isEmpty(privateKeyStr)) {
                throw new RuntimeException("privateKey is empty,please getPublicKey first!");
            }

            // A single fixed byte, parsed from the hex "15", placed before the signature.
            byte[] part2 = hexString2Bytes("15");

            // The signature covers only part1, the code bytes followed by the time bytes.
            byte[] sm2TlvBytes = sm2.sign(part1, keyPair);
            byte[] part3 = new byte[part2.length + sm2TlvBytes.length];
            String sign = bytes2HexString(sm2TlvBytes);
            System.out.println("sign:" + sign);

            System.arraycopy(part2, 0, part3, 0, part2.length);
            System.arraycopy(sm2TlvBytes, 0, part3, part2.length, sm2TlvBytes.length);

            // The final layout is the code bytes, four time bytes, the fixed byte and the
            // signature.
            byte[] part4 = new byte[part1.length + part3.length];
            System.arraycopy(part1, 0, part4, 0, part1.length);
            System.arraycopy(part3, 0, part4, part1.length, part3.length);

            // The count is stored as text, so "20" is parsed, lowered and saved back as "19".
            int num = Integer.parseInt(jsonObject.optString("num"));
            jsonObject.put("num", String.valueOf(num -1));
            // 修改num保存到本地
            saveQRCodeJo(jsonObject);

            return part4;
        } catch (Exception e) {
            e.printStackTrace();
            // Every failure, from decoding to signing, is rethrown with this one message.
            throw new RuntimeException("generate error!");
        }
    }

    /**
     * 获取二维码剩余数量
     */
    public int getEnableQRCodeNum() {
        try {
          JSONObject jsonObject = getQRCodeJo();
            // If nothing is stored, getString throws on the empty object, and the catch returns 0.
            String num = jsonObject.getString("num");
            String expDate = jsonObject.getString("expDate");
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
            // Expired data reports 0 instead of throwing, unlike generateCode.
            if (format.parse(expDate).before(format.parse(format.format(new Date())))) {
                return 0;
            }
            return Integer.parseInt(num);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * 清空数据
     */
    public void clearData() {
        SharedPreferences.Editor edit = sharedPreferences.edit();
        // Only the code record is removed, so a later getEnableQRCodeNum returns 0 until
        // initQRCodeData runs again.
        edit.remove("qrCodeData");
        edit.apply();
    }

    private void saveQRCodeJo (JSONObject jo) {
        SharedPreferences.Editor edit = sharedPreferences.edit();
        // The whole record is encrypted as one string before it is stored.
        String encrypted = encryptHelper.encode(jo.toString());
        edit.putString("qrCodeData", encrypted);
        edit.apply();
    }

    private JSONObject getQRCodeJo () throws JSONException {
        String encrypted = sharedPreferences.getString("qrCodeData", "");
        if (TextUtils.isEmpty(encrypted)) {
            // An empty object lets callers fail on their first getString, which they turn into 0
            // or an error.
            return new JSONObject();
        }
        String qrCodeData = encryptHelper.decode(encrypted);
        return new JSONObject(qrCodeData);
    }

    private String bytes2HexString(byte[] bt) {
        String str = "";
        for (int i = 0; i < bt.length; i++) {
            // Masking with 0xFF makes the byte non-negative. For example, byte -1 becomes 255,
            // then "ff", then "FF", and byte 10 becomes "a", padded to "0A".
            String s = Integer.toHexString(bt[i] & 0x00FF);
            if (s.length() == 1) {
                s = "0" + s;
            }
            s = s.toUpperCase();
            str += s;
        }
        return str;
    }

    private static byte[] hexString2Bytes(String hexString)
    {
        char[] chars = hexString.toCharArray();
        int len = chars.length;
        // Every byte needs two digits, so an odd length is rejected.
        if ((len & 1) != 0) {
            throw new IllegalArgumentException("Odd number of characters: " + hexString);
        }

        byte[] result = new byte[len >> 1];
        for (int i = 0, j = 0; j < len; i++) {
            // For "1A", the first digit gives 1 << 4 = 16, and OR with 10 gives 26. An invalid
            // digit returns -1, which shifts to -16, so the negative checks catch it.
            int firstHex = Character.digit(chars[j], 16) << 4;
            if (firstHex < 0) {
                throw new IllegalArgumentException("Illegal hex: " + chars[j]);
            }
            j++;
            int combined = firstHex | Character.digit(chars[j], 16);
            // An invalid second digit returns -1, and OR with it makes the whole value -1, so this
            // check fails.
            if (combined < 0) {
                throw new IllegalArgumentException("Illegal hex: " + chars[j]);
            }
            j++;
            result[i] = (byte) (combined & 0xFF);
        }

        return result;
    }
}
