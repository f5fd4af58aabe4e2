package com.aldatra.plugins.heb_qrcode;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HebQRCodeModuleTest extends HebQRCodeModuleCases {

    @Override
    protected String plugin() {
        return "heb_qrcode";
    }
}
