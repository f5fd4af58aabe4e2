/*
 * Stand-in for the uni-app (DCloud) WeChat Pay callback screen: the WeChat app returns to it;
 * the real one hands the answer to the DCloud payment feature, the stand-in closes.
 */
package io.dcloud.feature.payment.weixin;

import android.app.Activity;
import android.os.Bundle;

public class AbsWXPayCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
