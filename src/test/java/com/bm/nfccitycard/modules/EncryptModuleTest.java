/*
 * Round-trips text through the encrypt plug-in's RSA methods with a freshly generated key pair,
 * passing keys as Base64 of their encoded form. It checks that encryption changes the text and
 * that decryption restores it. It also checks that the plaintext never reaches the log and that
 * unusable keys produce no answer at all.
 */
package com.bm.nfccitycard.modules;

import android.app.Activity;
import android.util.Base64;

import com.bm.nfccitycard.PluginHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EncryptModuleTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static String b64(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    @Test
    public void encryptThenDecryptGivesTheInput() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        // A new 1024-bit pair per run, so each block of ciphertext is 128 bytes.
        KeyPair pair = generator.generateKeyPair();
        // 204 characters, too many for a single 128-byte RSA block, so the module must split the
        // input.
        String text = "乘车码 " + new String(new char[200]).replace('\0', 'x');

        PluginHost host = new PluginHost(activity, "EncryptModule");
        host.call("encWithRSA", "{\"encStr\":\"" + text + "\",\"publicKey\":\"" + b64(pair.getPublic().getEncoded()) + "\"}");
        String cipher = (String) host.answers.get(0);
        assertNotEquals(text, cipher);
        // 256 bytes is two 128-byte blocks, which shows the split took place.
        assertEquals(256, Base64.decode(cipher, Base64.DEFAULT).length);

        host.call("decWithRSA", "{\"decStr\":\"" + cipher + "\",\"privateKey\":\"" + b64(pair.getPrivate().getEncoded()) + "\"}");
        assertEquals(text, host.answers.get(1));
        // Robolectric captures android.util.Log output, so scanning it proves neither call logged
        // the plaintext.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg.contains("乘车码"));
        }
    }

    @Test
    public void badKeyGivesNoAnswer() throws Exception {
        PluginHost host = new PluginHost(activity, "EncryptModule");
        host.call("encWithRSA", "{\"encStr\":\"abc\",\"publicKey\":\"bm90IGEga2V5\"}");
        host.call("decWithRSA", "{\"decStr\":\"YWJj\",\"privateKey\":\"bm90IGEga2V5\"}");
        // Neither call adds an answer, not even an error word.
        assertTrue(host.answers.isEmpty());
    }
}
