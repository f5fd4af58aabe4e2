/*
 * Runs the shared barcode cases inherited from HebQRCodeModuleCases against this app's plug-in and
 * adds checks that a generated image decodes back to its text. The QRCodes helpers wait for the
 * bitmap answer at a given index and decode it with ZXing.
 */
package com.bm.nfccitycard.modules;

import com.aldatra.plugins.heb_qrcode.HebQRCodeModuleCases;
import com.aldatra.plugins.heb_qrcode.QRCodes;
import com.bm.nfccitycard.PluginHost;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HebQRCodeModuleTest extends HebQRCodeModuleCases {

    @Override
    protected String plugin() {
        // Supplies the module name that the inherited case code works with.
        return "HebQRCodeModule";
    }

    @Test
    public void qrCodeCarriesTheText() throws Exception {
        PluginHost host = host();
        host.call("creatQrCode", "{\"qrcode\":\"乘车码 12345\"}");
        assertEquals("乘车码 12345", QRCodes.read(QRCodes.await(host, 0)).getText());
        // The returned list holds all answers so far, so the error for empty text sits at index 1.
        assertEquals("error", host.call("creatQrCode", "{\"qrcode\":\"\"}").get(1));
    }

    @Test
    public void barCodeIsCode128OfTheText() throws Exception {
        PluginHost host = host();
        host.call("creatBrCode", "{\"brcode\":\"6217000123456789\",\"width\":\"400\",\"height\":\"120\"}");
        Result result = QRCodes.read(QRCodes.await(host, 0));
        assertEquals(BarcodeFormat.CODE_128, result.getBarcodeFormat());
        assertEquals("6217000123456789", result.getText());
        // A missing height is answered with "error" straight away.
        assertEquals("error", host.call("creatBrCode", "{\"brcode\":\"6217\",\"width\":\"400\"}").get(1));
        host.call("creatBrCode", "{\"brcode\":\"6217\",\"width\":\"400.5\",\"height\":\"120\"}");
        // A fractional width is answered asynchronously, so the test waits for index 2 before
        // reading it.
        QRCodes.await(host, 2);
        assertEquals("error", host.answers.get(2));
    }
}
