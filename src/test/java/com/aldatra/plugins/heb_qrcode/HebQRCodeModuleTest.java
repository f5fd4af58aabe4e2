/*
 * Runs the shared module cases against the plug-in registered as heb_qrcode, with Robolectric's
 * native graphics so the drawn PNGs decode into real pixels. It adds one check of SM2's public key
 * validation.
 */
package com.aldatra.plugins.heb_qrcode;

import com.aldatra.plugins.heb_qrcode.util.SM2;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.math.BigInteger;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HebQRCodeModuleTest extends HebQRCodeModuleCases {

    @Override
    protected String plugin() {
        return "heb_qrcode";
    }

    @Test
    public void keyWhoseCoordinatesStartWithZeroDigitsIsValid() {
        // 6·G: x and y both have a leading zero hex digit.
        assertTrue(new SM2().validPubXY(GMNamedCurves.getByName("sm2p256v1").getG().multiply(BigInteger.valueOf(6)).normalize()));
    }
}
