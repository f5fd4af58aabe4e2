/*
 * Runs the offline and online QR calls through a PluginHost the way the host app makes them, for
 * whichever module a subclass names through plugin(). Every answer is appended to host.answers, so
 * the indices asserted below count all of a test's answers in order. generateCode and
 * genOnlineQRCode answer later, so their answers are fetched with QRCodes.await. The offline cases
 * check the usable count, the signed code read back from the drawn PNG, and what is stored in
 * shared preferences.
 */
package com.aldatra.plugins.heb_qrcode;

import android.app.Activity;
import android.util.Base64;

import com.aldatra.plugins.heb_qrcode.safe.MisarelEncryptHelper;
import com.bm.nfccitycard.PluginHost;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The offline and online QR calls that both HebQRCodeModules share, made as the host makes them. */
public abstract class HebQRCodeModuleCases {
    protected final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final byte[] data = {0x01, 0x23, (byte) 0x80, (byte) 0xFF, 0x2C, 0x00, 0x7F};
    /**
     * NO_WRAP keeps the Base64 on one line, because it is placed inside a JSON string below.
     */
    private final String dataBase64 = Base64.encodeToString(data, Base64.NO_WRAP);

    /** The module's name in dcloud_uniplugins.json. */
    protected abstract String plugin();

    protected PluginHost host() throws Exception {
        return new PluginHost(activity, plugin());
    }

    @Test
    public void generatedCodeVerifiesWithThePublicKeyAndUsesOneUp() throws Exception {
        PluginHost host = host();
        // Answer 0 is a map holding the app id and the hex public key that later verifies the
        // signature.
        Map<?, ?> key = (Map<?, ?>) host.call("getPublicKey", "{}").get(0);
        assertEquals("123456", key.get("appId"));
        host.call("getEnableQRCodeNum", "{}");
        // Answer 0 is the key and answer 1 the count before any data. initQRCodeData's answer is
        // 2, and the count after it is 3.
        host.call("initQRCodeData", QRCodes.codeData("20991231235959", "5", dataBase64, "123456"));
        assertEquals("success", host.answers.get(2));
        host.call("getEnableQRCodeNum", "{}");
        assertEquals(5, host.answers.get(3));

        // generateCode answers later with a Base64 PNG, so await waits for answer 4. The count
        // after it is answer 5: one fewer than the five sent.
        host.call("generateCode", "{\"paycode\":\"0080\"}");
        Object png = QRCodes.await(host, 4);
        QRCodes.assertSigned(QRCodes.bytes(QRCodes.read(png)), data, (String) key.get("pubKey"));
        assertEquals(4, host.call("getEnableQRCodeNum", "{}").get(5));

        // The data stored under this preference file and key is encoded with MisarelEncryptHelper.
        // Decoded, its num is the remaining count 4, and the encoded text must not contain
        // privateKey.
        String stored = activity.getSharedPreferences("123456-offline_qrcode_lib", 0).getString("qrCodeData", "");
        assertFalse(stored.contains("privateKey"));
        assertEquals("4", new JSONObject(new MisarelEncryptHelper().decode(stored)).getString("num"));
    }

    @Test
    public void wrongMd5IsRefused() throws Exception {
        PluginHost host = host();
        host.call("getPublicKey", "{}");
        // The MD5 is built over app id 654321, while the host's app id is 123456 (as the key
        // answer in the first test shows). Init therefore answers error and no codes become
        // usable.
        String args = QRCodes.codeData("20991231235959", "5", dataBase64, "654321");
        assertEquals("error", host.call("initQRCodeData", args).get(1));
        assertEquals(0, host.call("getEnableQRCodeNum", "{}").get(2));
    }

    @Test
    public void expiredSetGivesNoneAndNoCode() throws Exception {
        PluginHost host = host();
        host.call("getPublicKey", "{}");
        // A past expiry still lets init answer success, but the count is 0 and generateCode
        // answers error at once, without await.
        host.call("initQRCodeData", QRCodes.codeData("20200101000000", "5", dataBase64, "123456"));
        assertEquals("success", host.answers.get(1));
        assertEquals(0, host.call("getEnableQRCodeNum", "{}").get(2));
        assertEquals("error", host.call("generateCode", "{\"paycode\":\"0080\"}").get(3));
    }

    @Test
    public void clearedOrUsedUpSetGivesNoCode() throws Exception {
        PluginHost host = host();
        host.call("getPublicKey", "{}");
        // With one code, the first generateCode (answer 2) uses it and the second answers error
        // (answer 3). After a new set of three, clearData adds no answer of its own: the count
        // lands at index 5, right after init's answer at 4.
        host.call("initQRCodeData", QRCodes.codeData("20991231235959", "1", dataBase64, "123456"));
        host.call("generateCode", "{}");
        QRCodes.await(host, 2);
        assertEquals("error", host.call("generateCode", "{}").get(3));

        host.call("initQRCodeData", QRCodes.codeData("20991231235959", "3", dataBase64, "123456"));
        host.call("clearData", "{}");
        assertEquals(0, host.call("getEnableQRCodeNum", "{}").get(5));
        assertEquals("error", host.call("generateCode", "{}").get(6));
    }

    @Test
    public void onlineCodeCarriesTheDecodedBytes() throws Exception {
        PluginHost host = host();
        // The online code is drawn from the given bytes alone, so the QR's byte segment equals
        // data exactly, with no time or signature appended.
        host.call("genOnlineQRCode", "{\"QRCodeBase64\":\"" + dataBase64 + "\"}");
        assertArrayEquals(data, QRCodes.bytes(QRCodes.read(QRCodes.await(host, 0))));
    }
}
