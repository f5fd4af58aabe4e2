/*
 * Tests QRCodeHelper directly, without the plug-in host. The private init builds initQRCodeData's
 * arguments through QRCodes.codeData, so the MD5 covers the same fields the helper receives. The
 * tests then read the usable count, generate codes and check them with QRCodes.assertSigned. Each
 * test fetches the public key before any init.
 */
package com.aldatra.offline_qrcode_lib;

import android.app.Application;

import com.aldatra.plugins.heb_qrcode.QRCodes;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class QRCodeHelperTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final byte[] data = {0x05, (byte) 0x99, 0x00, (byte) 0xFE};

    /**
     * Only txndate, txntime and md5 are read back from the JSON that codeData builds; the other
     * arguments are passed as given. A wrong appId therefore changes only the MD5. For example,
     * appId "other" against a helper made for "app1" gives an MD5 the helper must refuse.
     */
    private void init(QRCodeHelper helper, String expDate, String nums, String appId) throws Exception {
        JSONObject args = JSON.parseObject(QRCodes.codeData(expDate, nums, "BZkA/g==", appId));
        helper.initQRCodeData(args.getString("txndate"), args.getString("txntime"), expDate, nums, "1", "60",
                new String[]{"BZkA/g=="}, args.getString("md5"));
    }

    @Test
    public void generatedCodeVerifiesWithThePublicKeyAndUsesOneUp() throws Exception {
        QRCodeHelper helper = new QRCodeHelper(context, "app1");
        String publicKey = helper.getPublicKey();
        init(helper, "20991231235959", "2", "app1");
        String code = helper.generateCode();
        // ISO-8859-1 maps each char from 0 to 255 to the byte of the same value, which turns the
        // returned string back into the raw code bytes.
        QRCodes.assertSigned(code.getBytes(StandardCharsets.ISO_8859_1), data, publicKey);
        assertEquals(1, helper.getEnableQRCodeNum());

        // A second helper on the same context and app id still sees the one code left of the two.
        // It also signs with the key fetched from the first helper, so both the count and the key
        // outlive the object.
        QRCodeHelper afterRestart = new QRCodeHelper(context, "app1");
        QRCodes.assertSigned(afterRestart.generateCode().getBytes(StandardCharsets.ISO_8859_1), data, publicKey);
        assertEquals(0, afterRestart.getEnableQRCodeNum());
    }

    @Test
    public void wrongMd5ExpiryAndClearingStopCodes() throws Exception {
        QRCodeHelper helper = new QRCodeHelper(context, "app1");
        helper.getPublicKey();
        try {
            init(helper, "20991231235959", "5", "other");
            fail();
        } catch (RuntimeException refused) {
            assertEquals(0, helper.getEnableQRCodeNum());
        }
        // An expiry date in the past leaves zero usable codes even though five were sent.
        init(helper, "20200101000000", "5", "app1");
        assertEquals(0, helper.getEnableQRCodeNum());
        init(helper, "20991231235959", "5", "app1");
        helper.clearData();
        assertEquals(0, helper.getEnableQRCodeNum());
    }
}
