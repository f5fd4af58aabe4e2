/*
 * Sets up what the card screen tests share before each test. PageCallback.install returns the list
 * that the page callback's answers land in. NFC is reported present and switched on. A Backend is
 * started whose appSignKey is the public half of a key made for that test, while signWithNewKey
 * puts the private half into HebNetUtil, so the app signs with one half and the backend checks
 * with the other. stopBackend ends the server after each test.
 */
package com.bm.nfccitycard;

import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import com.bm.nfccitycard.standin.Backend;
import com.bm.nfccitycard.standin.ShadowCardIsoDep;
import com.bm.nfccitycard.utils.HebNetUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the native card screens' tests share: a phone with NFC on, the page's callback, and the
 * backend stand-in that checks the signature of the app's key.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCardIsoDep.class)
public abstract class CardScreenTest {
    protected List<Object> answers;
    protected Backend backend;

    @Before
    public void startBackend() throws Exception {
        answers = PageCallback.install();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
        backend = new Backend().start();
        backend.appSignKey = signWithNewKey();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Gives the app a new signing key (HebNetUtil's settings) and returns its public half. */
    static RSAPublicKey signWithNewKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        // Modulus and private exponent go into HebNetUtil as hex strings from
        // BigInteger.toString(16), replacing whatever key was set before.
        HebNetUtil.rsaModulus = ((RSAPrivateKey) keys.getPrivate()).getModulus().toString(16);
        HebNetUtil.rsaPrivateExponent = ((RSAPrivateKey) keys.getPrivate()).getPrivateExponent().toString(16);
        return (RSAPublicKey) keys.getPublic();
    }
}
